/**
 * 单个有序列表数据结构
 */
public final class ItemEntry {
    /**
     * The label starts as an empty string, but ListRow may assign it a null title.
     */
    public String label = "";//提示文字
    public int iconId = -1;//图标
    public int groupId = -1;//选单组id
    public boolean selected = false;//选中
    public int itemType = 0;//选单款式

    ItemEntry(ListRow owner) {}
}
