/*
 * Applies the received text, parsed as an integer, as the zoom bar's coordinate type, then returns
 * to the canvas.
 */
package unnamed;

public final class CitySelectListener implements TextListener
{
	public final void handleText(String s)
	{
		int i = Integer.parseInt(s);
		AppController.getZoomBar().setCoordType(i);
		AppController.returnToCanvas();
	}
}
