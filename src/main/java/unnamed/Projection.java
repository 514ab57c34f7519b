package unnamed;

/**
 * Converts between coordinates and Mercator pixel locations.
 */
public final class Projection {
   /** Converts a coordinate in 10^-5 degrees to a Mercator pixel location.
    *
    * @param x The longitude in 10^-5 degrees
    * @param y The latitude in 10^-5 degrees
    * @return The location in Mercator pixels
    */
   public static PixelPoint toPoint(int x, int y) {
      PixelPoint p = new PixelPoint(0, 0);
      double fx = 3.141592653589793238462643383279502890 * x / 180. / 100000.;
      double fy = 3.141592653589793238462643383279502890 * y / 180. / 100000.;

      p.pixelX = (int) (fx * 5.729577951308233E06 + .5);
      p.pixelY = (int) (MathUtil.ln((1 + Math.sin(fy)) / Math.cos(fy)) * 5.729577951308233E06 + .5);
      return p;
   }

   /** Converts a Mercator pixel location to longitude and latitude in 10^-5 degrees.
    *
    * @param x The x location in Mercator pixels
    * @param y The y location in Mercator pixels
    * @return The location in degrees * 10^5
    */
   public static PixelPoint fromPoint(int x, int y) {
      if (x < -18000000) x = -18000000;
      else if (x > 18000000) x = 18000000;
      if (y < -18000000) y = -18000000;
      else if (y > 18000000) y = 18000000;
      PixelPoint p = new PixelPoint(0, 0);
      double X = x * 1.7453292519943294e-07;
      double Y = y * 1.7453292519943294e-07;
      Y = 2. * (MathUtil.atan(MathUtil.exp(Y)) - 3.141592653589793238462643383279502890 / 4.);
      p.pixelX = (int) (X * 180. / 3.141592653589793238462643383279502890 * 100000. + .5);
      p.pixelY = (int) (Y * 180. / 3.141592653589793238462643383279502890 * 100000. + .5);
      return p;
   }

}
