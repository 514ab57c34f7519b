/*
 * Builds one exclusive ChoiceGroup per settings string and, on save, writes back each changed
 * selection through AppController.setOption.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class SettingsForm extends BaseForm implements CommandListener
{
	public ChoiceGroup groups[];
	public Command saveCommand;
	public Command backCommand;
	public String settings[];
	
	public SettingsForm(String s, String s1[])
	{
		super(s);
		groups = null;
		saveCommand = new Command("保存", Command.OK, 1);
		backCommand = new Command("返回", Command.BACK, 2);
		settings = null;
		addCommand(saveCommand);
		addCommand(backCommand);
		settings = s1;
		groups = new ChoiceGroup[settings.length];
		setCommandListener(this);
		for ( int i = 0; i < settings.length; i++ )
		{
			// Fields split on '|' are: label, option key, default index, restart flag, then the
			// choices; e.g. Sound|snd|0|1|Off|On gives a two-choice group that defaults to Off.
			Vector vector = CommonUtils.splitEscaped( (char) 124, settings[i]);
			groups[i] = new ChoiceGroup( (String) vector.elementAt(0), Choice.EXCLUSIVE);

			for ( int j = 4; j < vector.size(); j++ )
			{
				groups[i].append( (String) vector.elementAt(j), null);
			}

			int k;
			// A stored index beyond the last choice falls back to the default index.
			if ( (k = AppController.getOption( (String) vector.elementAt(1), Integer.parseInt((String) vector.elementAt(2)))) < groups[i].size() )
			{
				groups[i].setSelectedIndex(k, true);
			}
			else
			{
				groups[i].setSelectedIndex(Integer.parseInt((String) vector.elementAt(2)), true);
			}
			append(groups[i]);
		}
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if ( saveCommand == command )
		{
			boolean flag = false;
			for ( int i = 0; i < settings.length; i++ )
			{
				Vector vector;
				{
					// Only options whose stored value differs from the selection are written.
					if ( AppController.getOption( (String) (vector = CommonUtils.splitEscaped( (char) 124, settings[i])).elementAt(1), Integer.parseInt( (String) vector.elementAt(2))) != groups[i].getSelectedIndex() )
					{
						AppController.setOption( (String) vector.elementAt(1), groups[i].getSelectedIndex());

						// A changed entry whose fourth field is 1 triggers the restart tip.
						if ( "1".equals( (String) vector.elementAt(3)) )
						{
							flag = true;
						}
					}
				}
			}

			AppController.pushScreen(AppController.canvas);
			// The tip is shown after the canvas is pushed, so it appears over the canvas.
			if ( flag )
			{
				CommonUtils.showTip("某些改变需要重新启动才能生效！", 2000);
			}
		}
		else if ( backCommand == command )
		{
			AppController.pushScreen(AppController.canvas);
		}
	}
}
