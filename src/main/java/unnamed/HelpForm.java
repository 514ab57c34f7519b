/*
 * Menu action that remembers the node it was last invoked from and, when its command runs, opens
 * the about screen.
 */
package unnamed;

public class HelpForm implements ActionTarget, ActionListener {

	public TreeNode item=null;

	public final TreeNode getCurrent() {return item;}
	public final boolean setOption(String owner, Object selection) {return true;}

	public final boolean onMenuAction(SkinManager e, TreeNode node) 
	{
		item=node;
		return true;
	}

	public final boolean isEnabled() {return true;}

	public final void onCommand(CommandSource sender) 
	{
		AppController.pushScreen(new AboutForm());
	}
}
