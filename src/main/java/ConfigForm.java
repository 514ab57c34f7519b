/*
 * Builds one choice row per configuration line and, on save, writes back each row whose selection
 * differs from the stored setting. A row starts on the stored value when that is below its option
 * count, and on the line's default otherwise. A restart flag of "1" on any changed line shows a
 * timed restart notice before the form exits.
 */
import java.util.Vector;

public final class ConfigForm
  extends ListPanel
{
  private SelectionField[] optionFields = null;
  
  private MenuNode saveButton = new MenuNode("保存");
  
  private String[] configLines = null;
  
  private Object changeListener = null;

  public ConfigForm(String title, String[] configLines, ItemCounter counter, Object changeListener)
  {
    super(title, counter);
    this.changeListener = null;
    addMenuItem(this.saveButton);
    this.configLines = configLines;
    this.optionFields = new SelectionField[this.configLines.length];
    this.sender = this;
    // Each line: label|key|default|restartFlag|option...
    for (int i = 0; i < this.configLines.length; i++)
    {
      Vector tokens = Utils.parseEscapedList('|', this.configLines[i]);
      this.optionFields[i] = new SelectionField((String)tokens.elementAt(0), 2);
      for (int j = 4; j < tokens.size(); j++) {
        this.optionFields[i].addOption((String)tokens.elementAt(j), null);
      }
      int currentValue = 0;
      // With the options off and on, a stored 5 is out of range, so the default from token 2 is
      // used instead.
      if ((currentValue = GameApp.getIntSetting((String)tokens.elementAt(1), 
        Integer.parseInt((String)tokens.elementAt(2)))) < this.optionFields[i].options.size()) {
        this.optionFields[i].selectedIndex = currentValue;
      } else {
        this.optionFields[i].selectedIndex = Integer.parseInt((String)tokens.elementAt(2));
      }
      addChild(this.optionFields[i]);
    }
  }
  
  public final void handle(MessageInfo message)
  {
    if (this.saveButton == message)
    {
      boolean needRestart = false;
      for (int i = 0; i < this.configLines.length; i++)
      {
        // Each line is parsed again, so the key and default match those used to build row i.
        Vector tokens = Utils.parseEscapedList('|', this.configLines[i]);
        int currentValue = GameApp.getIntSetting((String)tokens
          .elementAt(1), Integer.parseInt((String)tokens.elementAt(2)));
        if (currentValue != this.optionFields[i].selectedIndex)
        {
          if (this.changeListener == null) {
            GameApp.applySetting((String)tokens
              .elementAt(1), this.optionFields[i].selectedIndex);
          }
          if ("1".equals((String)tokens.elementAt(3))) {
            needRestart = true;
          }
        }
      }
      // Preferences are saved even when nothing changed.
      PrefsCache.save();
      if (needRestart) {
        Utils.showMessageTimed("某些改变需要重新启动才能生效！", 2000);
      }
      exit();
      return;
    }
    super.handle(message);
  }
}
