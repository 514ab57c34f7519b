/**
 * Holds map settings parsed from one '|'-separated string of alternating keys and values, for
 * example "zoomMax|5|lngMin|100". Most values parse as int, the two degree-per-pixel values as
 * double, and baseURL stays text. Default zoom, longitude and latitude start at Integer.MIN_VALUE
 * as an unset marker. After parsing, they fall back to zoomMax and to the midpoints of the
 * longitude and latitude ranges.
 */
public final class MapConfig {
  int imageWidth;
  int imageHeight;
  int zoomMax;
  int lngMax;
  int latMax;
  int lngMin;
  int latMin;
  double lngDegreePerPixel;
  double latDegreePerPixel;
  int scaleMax;
  /**
   * A config that gives exactly Integer.MIN_VALUE for one of these keys is treated as if the key
   * were missing.
   */
  private int defaultZoom = Integer.MIN_VALUE;
  private int defaultLng = Integer.MIN_VALUE;
  private int defaultLat = Integer.MIN_VALUE;
  String baseUrl;

  private void parseConfig(String cfg) {
    String[] s = Utils.splitByChar(cfg, '|');
    int idx = 0;
    String key;
    // Steps two entries at a time and skips unknown keys together with their values. A later copy
    // of a key overwrites an earlier one. A known key at the very end with no value throws
    // ArrayIndexOutOfBoundsException, and bad numbers throw NumberFormatException out of the
    // constructor.
    while (idx < s.length) {
      key = s[idx];
      if ("imageWidth".equals(key)) {
        this.imageWidth = Integer.parseInt(s[idx + 1]);
      }
      else if ("imageHeight".equals(key)) {
        this.imageHeight = Integer.parseInt(s[idx + 1]);
      }
      else if ("zoomMax".equals(key)) {
        this.zoomMax = Integer.parseInt(s[idx + 1]);
      }
      else if ("lngMax".equals(key)) {
        this.lngMax = Integer.parseInt(s[idx + 1]);
      }
      else if ("latMax".equals(key)) {
        this.latMax = Integer.parseInt(s[idx + 1]);
      }
      else if ("lngMin".equals(key)) {
        this.lngMin = Integer.parseInt(s[idx + 1]);
      }
      else if ("latMin".equals(key)) {
        this.latMin = Integer.parseInt(s[idx + 1]);
      }
      else if ("lngDegreePerPixel".equals(key)) {
        this.lngDegreePerPixel = Double.parseDouble(s[idx + 1]);
      }
      else if ("latDegreePerPixel".equals(key)) {
        this.latDegreePerPixel = Double.parseDouble(s[idx + 1]);
      }
      else if ("defalutZoom".equals(key)) {
        this.defaultZoom = Integer.parseInt(s[idx + 1]);
      }
      else if ("defalutLng".equals(key)) {
        this.defaultLng = Integer.parseInt(s[idx + 1]);
      }
      else if ("defalutLat".equals(key)) {
        this.defaultLat = Integer.parseInt(s[idx + 1]);
      }
      else if ("scaleMax".equals(key)) {
        this.scaleMax = Integer.parseInt(s[idx + 1]);
      }
      else if ("baseURL".equals(key)) {
        this.baseUrl = s[idx + 1];
      }
      idx += 2;
    }
    if (this.defaultZoom == Integer.MIN_VALUE) {
      this.defaultZoom = this.zoomMax;
    }
    if (this.defaultLng == Integer.MIN_VALUE) {
      // Integer division truncates, e.g. lngMin 100 and lngMax 121 give 100 + 21 / 2 = 110.
      this.defaultLng = this.lngMin + ((this.lngMax - this.lngMin) / 2);
    }
    if (this.defaultLat == Integer.MIN_VALUE) {
      this.defaultLat = this.latMin + ((this.latMax - this.latMin) / 2);
    }
  }

  public MapConfig(String cfg) {
    parseConfig(cfg);
  }

}
