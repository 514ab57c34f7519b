/*
 * Menu action that records the node it was invoked from and opens a track list screen. The screen
 * is created on first use and the same instance is reused afterwards, so its state persists
 * between openings.
 */
package unnamed;

public class OptionsForm implements ActionTarget, ActionListener {

	public TrackListForm subForm=null;
	public TreeNode currentItem=null;

	public final boolean onMenuAction(SkinManager event, TreeNode node) 
	{
		currentItem=node;
		return true;
	}

	public final boolean setOption(String owner, Object selection) {return true;}
	public final TreeNode getCurrent() {return currentItem;}
	public final boolean isEnabled() {return true;}

	public final void onCommand(CommandSource node) 
	{
		if (subForm==null)
			subForm=new TrackListForm();
		AppController.pushScreen(subForm);
	}

}
