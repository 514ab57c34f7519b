/**
 * Map drawing style: 0 for the light maps, 1 over the dark satellite map.
 */
public final class ThemeSettings {
	public static int style = 0;
}
