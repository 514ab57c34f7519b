/*
 * Plain record of a camera's index, location, tile position and size; kind starts at -1 until it
 * is set.
 */
package unnamed;

public final class CameraEntry
{
    public int index;
    public TransformPoint location;
    public int tileX;
    public int tileY;
    public int tileHeight;
    public int tileWidth;
    public int kind;
    
    public CameraEntry()
    {
        kind = -1;
    }
}
