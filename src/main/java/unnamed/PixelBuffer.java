/*
 * Row-major int pixel array; allocate sizes it only once, so later sizes are ignored.
 */
package unnamed;

public final class PixelBuffer
{
	public int pixels[];
	public int width;
	
	public final void allocate(int i, int j)
	{
		if (pixels == null)
		{
			width = i;
			pixels = new int[i * j];
		}
	}

	public final void setPixel(int i, int j, int k)
	{
		pixels[i + j * width] = k;
	}
}
