/*
 * Builds a fixed list of SkinInfo entries. Each entry pairs a class looked up by name with a
 * numeric id, a caption, a code string and an icon path.
 */
package unnamed;

import java.util.Vector;

public final class MenuRegistry {
    public Vector entries = new Vector();

    // Entries are loaded by class name.
    public MenuRegistry() {
        // All lookups share one try block. If any Class.forName call fails, that entry and every
        // later one are skipped, while the entries added before it remain.
        try {
            this.entries.addElement(new SkinInfo(Class.forName("gv"), 201, " 上传位置 ", "5`1`-1", "images_3/gps_upload_position.png"));
            this.entries.addElement(new SkinInfo(Class.forName("cs"), 202, " 追踪 ", "3", "images_1/track.png"));
            this.entries.addElement(new SkinInfo(Class.forName("el"), 203, " 轨迹 ", "4`3", "images_2/my_tracks.png"));
            this.entries.addElement(new SkinInfo(Class.forName("gf"), 204, " 多点导航 ", "2`-1", "images_2/mutipoints_navigate.png"));
            this.entries.addElement(new SkinInfo(Class.forName("dd"), 205, " 专题地图 ", "5`-1", "images_2/subject_map.png"));
            this.entries.addElement(new SkinInfo(Class.forName("fj"), 206, " 标注 ", "0`-1", "images_2/my_anchors.png"));
            this.entries.addElement(new SkinInfo(Class.forName("em"), 207, " 活跃用户 ", "0`-1", "images_2/active_users.png"));
            this.entries.addElement(new SkinInfo(Class.forName("eq"), 208, " 讨论区 ", "6`0`4", "images_3/help_bbs.png"));
            this.entries.addElement(new SkinInfo(Class.forName("g"), 211, " 日记 ", "4`1", "images_3/help_bbs.png"));
            // This entry has a null caption, a null icon and an empty code string. The ids are not
            // in list order: 211 is added before 209 and 210.
            this.entries.addElement(new SkinInfo(Class.forName("ch"), 209, (String)null, "", (String)null));
            this.entries.addElement(new SkinInfo(Class.forName("OffsetPointLayer"), 210, " 校准点 ", "6`3", "images_2/sys_show_offset_point.png"));
        } catch (Exception e) {
            Exception err = e;
            e.printStackTrace();
        }

    }
}
