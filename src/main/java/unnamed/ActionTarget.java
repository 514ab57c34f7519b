package unnamed;

public interface ActionTarget {
    public boolean onMenuAction(Event e, TreeNode action);
    public boolean isEnabled();
    public boolean setOption(String name, Object value);
    public TreeNode getCurrent();
}
