/*
 * Holds the map bounds, degree-per-pixel scales, zoom and scale limits, tile image size and base
 * URL, all filled once by the constructor from a single config string. The string is split on '|'
 * and read as alternating key and value, so "zoomMax|12|scaleMax|5" sets zoomMax to 12 and
 * scaleMax to 5.
 */
package unnamed;

public final class MapConfig
{
    public int lngMin;
    public int latMin;
    public int lngMax;
    public int latMax;
    /**
     * The two per-pixel scales are the only values parsed as doubles; the bounds and limits are
     * ints.
     */
    public double lngDegreePerPixel;
    public double latDegreePerPixel;
    public int zoomMax;
    public String baseUrl;
    public int scaleMax;
    public int imageWidth;
    public int imageHeight;

    
    public MapConfig(String s)
    {
        parseConfig(s);
    }

    /**
     * Unknown keys are skipped, and fields whose keys are absent stay 0 or null. A known key with
     * no value after it throws ArrayIndexOutOfBoundsException, and a non-numeric value throws
     * NumberFormatException; both escape from the constructor.
     */
    private void parseConfig(String config)
    {
        String strs[] = CommonUtils.splitByChar(config, '|');
        for (int i = 0; i < strs.length; i += 2)
            if ("imageWidth".equals(strs[i]))
                imageWidth = Integer.parseInt(strs[i + 1]);
            else
            if ("imageHeight".equals(strs[i]))
                imageHeight = Integer.parseInt(strs[i + 1]);
            else
            if ("zoomMax".equals(strs[i]))
                zoomMax = Integer.parseInt(strs[i + 1]);
            else
            if ("lngMax".equals(strs[i]))
                lngMax = Integer.parseInt(strs[i + 1]);
            else
            if ("latMax".equals(strs[i]))
                latMax = Integer.parseInt(strs[i + 1]);
            else
            if ("lngMin".equals(strs[i]))
                lngMin = Integer.parseInt(strs[i + 1]);
            else
            if ("latMin".equals(strs[i]))
                latMin = Integer.parseInt(strs[i + 1]);
            else
            if ("lngDegreePerPixel".equals(strs[i]))
                lngDegreePerPixel = Double.parseDouble(strs[i + 1]);
            else
            if ("latDegreePerPixel".equals(strs[i]))
                latDegreePerPixel = Double.parseDouble(strs[i + 1]);
            else
            if ("defalutZoom".equals(strs[i]))
                Integer.parseInt(strs[i + 1]);
            else
            if ("defalutLng".equals(strs[i]))
                Integer.parseInt(strs[i + 1]);
            else
            if ("defalutLat".equals(strs[i]))
                Integer.parseInt(strs[i + 1]);
            else
            if ("scaleMax".equals(strs[i]))
                scaleMax = Integer.parseInt(strs[i + 1]);
            else
            if ("baseURL".equals(strs[i]))
                baseUrl = strs[i + 1];
    }
}
