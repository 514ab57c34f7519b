/*
 * A point that also carries an optional name, an optional address and a list of integer
 * coordinates, all parsed in the constructor from one description string.
 */
package unnamed;

import java.util.Vector;

/**
 * 关键点：名称、地址、坐标
 */
public final class RoutePoint extends GeoPoint {
    /** 地名 null-表示没有地名 */
    public String name = null;

    /** 详细地址 null-表示没有地址 */
    public String address = null;

    /** 坐标序列 */
    public int[] coordinates = null;

    public int index;

    public int count = 0;

    public double distance;

    public byte level = 0;

    /**
     * @param desc 格式为: "名称|地址|坐标" 坐标为以空格分隔的整数序列
     */
    public RoutePoint(int lon, int lat, byte type, String desc) {
        super(lon, lat, type);
        // A null or empty desc leaves name, address and coordinates null.
        if (desc != null && !desc.equals("")) {
            Vector v = DialogUtil.splitEscaped('|', desc);
            // 地名
            String[] s = DialogUtil.splitByChar((String) v.elementAt(0), '|');
            // A blank name or address is stored as null rather than as an empty string.
            name = s[0].trim();
            if ("".equals(name))
                name = null;
            // 地址
            if (s.length > 1) {
                address = s[1].trim();
                if (address.equals(""))
                    address = null;
            }
            // 坐标
            if (v.size() > 1) {
                // The second '|' field holds space-separated integers; one bad number leaves
                // coordinates null and ends the constructor.
                Vector vs = DialogUtil.splitByString((String) v
                        .elementAt(1), " ");
                coordinates = new int[vs.size()];
                
                try {
                    for (int i = 0; i < vs.size(); i++)
                        coordinates[i] = Integer.parseInt((String) vs
                                .elementAt(i));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    coordinates = null;
                    return;
                }
            }
        }

    }

}
