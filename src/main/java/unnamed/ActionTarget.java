/*
 * Contract for menu-action handlers that also take named options and expose a current node.
 */
package unnamed;

public interface ActionTarget {
    public boolean onMenuAction(SkinManager e, TreeNode action);
    public boolean isEnabled();
    public boolean setOption(String name, Object value);
    public TreeNode getCurrent();
}
