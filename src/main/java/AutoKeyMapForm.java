/*
 * Guides the user through pressing each device key in turn and stores the key codes as a key map.
 * Each accepted press in isKeyHeld appends a key name and its code to mappingData and moves
 * stepIndex on. After the last name, the next press writes the record, reloads KeyMap and asks for
 * confirmation. A write failure or a refusal restarts from the first key. touchUpdate and
 * paintSelf share lastKeyTime to show a wait hint for 500 ms after each press.
 */
import javax.microedition.lcdui.Graphics;

public final class AutoKeyMapForm extends ButtonForm {
	
	public AutoKeyMapForm(boolean hintManual) {
		super("按键匹配", null);
		lastKeyTime=0;
		stepIndex=0;
		keyLabels = new String[]{
		"左菜单键","右菜单键","确认键","左方向键","上方向键","右方向键","下方向键",
		"数字键0","数字键1","数字键2","数字键3","数字键4","数字键5","数字键6","数字键7","数字键8","数字键9",
		"*号键","按任意键结束"
		};
		keyNames = new String[]{
				"LEFT_MENU_KEY","RIGHT_MENU_KEY","ENTER_KEY","LEFT_KEY","UP_KEY","RIGHT_KEY","DOWN_KEY",
				"NUM0_KEY","NUM1_KEY","NUM2_KEY","NUM3_KEY","NUM4_KEY","NUM5_KEY","NUM6_KEY","NUM7_KEY",
				"NUM8_KEY","NUM9_KEY","STAR_KEY"
		};
		mappingData = "CUSTEM|";
		hintText = keyLabels[stepIndex];
		showPrompt = true;
		skipButton=new MenuNode(" 跳过 ");
		backButton.setText(" 取消 ");

		// While GameApp.busy, the skip option is removed and cancel stays; otherwise cancel is
		// hidden and skip remains.
		if(GameApp.busy)
			removeItem(skipButton);
		else {
			backButton.setVisible(false);
		}
	}
	
	public final boolean isKeyHeld(int n) {
		long currentTime=GameApp.startMillis;
		// Presses within 500 ms of the last accepted one are ignored, which filters repeats from a
		// held key.
		if(currentTime-lastKeyTime<500)
			return true;
		
		// keyLabels has one more entry than keyNames, so this step follows all 18 stored codes and
		// its prompt asks for any key.
		if(stepIndex==keyNames.length) {
			try {
			if(!GeoUtil.writeRecord("key_map_data",mappingData))
				throw new Exception();
			KeyMap.loadKeyMap();
			} catch(Exception ex) {
				GameApp.hookResume();
				lastKeyTime = currentTime;
				stepIndex = 0;
				mappingData = "CUSTEM|";
				hintText = keyLabels[stepIndex];
				showPrompt = true;
				reset();
				return true;
			}

			// Result 1 confirms; any other result, including the 8 second timeout, restarts the
			// sequence.
			int result = MessageBox.show(this,"提示","确认设定请按【确定】”，重新设定按【取消】,8秒超时后重新设定！",1,8000);
			
			if(1==result) {
				hintText = "设定完成";
				PrefsCache.putInt("autokeymap_enable", 0);
				requestClose();
			}
			else {
				lastKeyTime = 0;
				stepIndex = 0;
				mappingData = "CUSTEM|";
				hintText = keyLabels[stepIndex];
				showPrompt = true;
			}
		}
		else
		{
			// For example, a first press with code 42 gives "CUSTEM|LEFT_MENU_KEY|42|".
			mappingData+=keyNames[stepIndex]+"|"+n+"|";
			stepIndex+=1;
			hintText = keyLabels[stepIndex];
		}

		lastKeyTime = currentTime;
		reset();
		return true;
		
	}
	
	public final void touchUpdate() {
		super.touchUpdate();
		long currentTime=GameApp.startMillis;
		if(currentTime-lastKeyTime>500)
			showPrompt = true;
		else
			showPrompt = false;
		reset();
	}
	
    public final void handle(MessageInfo what)
	{
		if(what == skipButton)
		{
				// Skipping records Integer.MAX_VALUE as the current key's code and advances
				// exactly like a press.
				isKeyHeld(Integer.MAX_VALUE);
		}
		else
		{
			super.handle(what);
		}
	}
	
	public final void paintSelf(Graphics g){
		super.paintSelf(g);
		g.setColor(0);
		String hint;
		if(showPrompt)
			hint ="请输入"+this.hintText+" ...";
		else
			hint ="请稍等 ...";
		if(showPrompt)
			g.drawString(hint, 20, bounds.height/2-5, Graphics.TOP | Graphics.LEFT);
		else
			g.drawString(hint, 20, bounds.height/2-5, Graphics.TOP | Graphics.LEFT);
	}
	
	private long lastKeyTime;
	private int stepIndex;
	private String keyLabels[];
	private String keyNames[];
	private String mappingData;
	private String hintText;
	private boolean showPrompt;
	
	private MenuNode skipButton;
}
