/**
 * Row-major pixel grid; allocate sizes it only once, and setPixel writes x + y * width.
 */
public class PixelBuffer
{
	public int[] pixels;
	public int width;

	public void setPixel(int x, int y, int color)
	{
		this.pixels[x + y * this.width] = color;
	}

	public void allocate(int width, int height)
	{
		if (this.pixels == null)
		{
			this.width = width;
			this.pixels = new int[width * height];
		}
	}
}
