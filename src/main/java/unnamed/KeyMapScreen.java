/*
 * Guides the user through pressing each key in a fixed order and builds a '|'-separated string of
 * name and code pairs. When the list is done, it saves the string to the "key_map_data" record
 * store. setState receives each key code and ignores presses that come within 500 ms of the last
 * accepted one. After the last name is recorded, the next press saves the mapping, reloads
 * KeyCodes, and asks for confirmation. Confirming returns to the main canvas; otherwise the whole
 * sequence starts over.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * 设定按键映射
 */
public final class KeyMapScreen extends TitleBarScreen {
	public long lastKeyTime = 0; // 按键时间控制
	public int keyIndex = 0;

	/**
	 * This array has one entry more than keyCodes. Its last label is shown once all 18 codes are
	 * recorded and asks for the press that saves the mapping.
	 */
	public String keyLabels[] = { "左菜单键", "右菜单键", "确认键", "左方向键", "上方向键",
			"右方向键", "下方向键", "数字键0", "数字键1", "数字键2", "数字键3", "数字键4", "数字键5",
			"数字键6", "数字键7", "数字键8", "数字键9", "*号键", "按任意键结束" };

	public String keyCodes[] = { "LEFT_MENU_KEY", "RIGHT_MENU_KEY",
			"ENTER_KEY", "LEFT_KEY", "UP_KEY", "RIGHT_KEY", "DOWN_KEY",
			"NUM0_KEY", "NUM1_KEY", "NUM2_KEY", "NUM3_KEY", "NUM4_KEY",
			"NUM5_KEY", "NUM6_KEY", "NUM7_KEY", "NUM8_KEY", "NUM9_KEY",
			"STAR_KEY" };

	/**
	 * Each press appends a name and its code. For example, pressing code 35 first gives
	 * "CUSTEM|LEFT_MENU_KEY|35|".
	 */
	public String mapping = "CUSTEM|"; // 结果

	public String prompt = ""; // 提示用
	public boolean showPrompt = true;

	public KeyMapScreen(boolean showExit) {
		super("按键映射", null);
		prompt = keyLabels[keyIndex];
		setFullScreenMode(true);
		menuButton.setText(" 跳过 ");
		backButton.setText(" 取消 ");
		if (!AppController.zoomEnabled) {
			menuButton.setEnabled(false);
			backButton.setEnabled(false);
		}

	}

	public final void setState(int kc) {
		long nowtime = System.currentTimeMillis();
		// This 500 ms guard keeps one physical press, or key repeat, from filling more than one
		// slot.
		if (nowtime - lastKeyTime < 500) {
			return;
		}
		// When keyIndex reaches 18, every name has been recorded, so this press saves instead of
		// being recorded.
		if (keyIndex == keyCodes.length) {
			// 保存结果～
			try {
				RecordStore rs = RecordStore.openRecordStore("key_map_data",
						true, RecordStore.AUTHMODE_ANY, true);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				int num = re.numRecords();
				byte data[] = mapping.getBytes("UTF-8");
				// Only one record is kept. The first enumerated record is overwritten if one
				// exists; otherwise a new record is added.
				if (num > 0) {
					rs.setRecord(re.nextRecordId(), data, 0, data.length);
				} else {
					rs.addRecord(data, 0, data.length);
				}
				re.destroy();
				rs.closeRecordStore();
				KeyCodes.loadKeyMap();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A result of 1 accepts the mapping and clears "autokeymap_enable". Any other result
			// resets the index, the mapping string and the prompt, so recording starts again from
			// the first key.
			if (1 == TextDialog.showTextDialog(this, "提示",
					"确认设定请按【确定】”，重新设定按【取消】"
							+ ",8秒超时后重新设定！", 1,
					8000)) {
				StoreData.putInt("autokeymap_enable", 0);
				AppController.pushScreen(AppController.canvas);
			} else {
				lastKeyTime = 0;
				keyIndex = 0;
				mapping = "CUSTEM|";
				prompt = keyLabels[keyIndex];
				showPrompt = true;
			}
		} else {
			// 从第一个映射开始
			mapping = new StringBuffer(mapping).append(keyCodes[keyIndex])
					.append("|").append(kc).append("|").toString();
			keyIndex++;
			prompt = keyLabels[keyIndex];
		}
		// This runs in both branches, so the 500 ms guard also applies right after a save or a
		// reset.
		lastKeyTime = nowtime;
		requestRepaint();

	}

	/**
	 * Within 500 ms of the last accepted key, the screen shows "please wait" instead of the next
	 * key's name.
	 */
	public final void reset() {
		super.reset();
		if (System.currentTimeMillis() - lastKeyTime > 500) {
			showPrompt = true;
		} else {
			showPrompt = false;
		}
		requestRepaint();
	}

	/**
	 * The skip button records Integer.MAX_VALUE as the code for the current key.
	 */
	public void onCommand(Marker command) {
		if (command == menuButton) {
			setState(Integer.MAX_VALUE);
		} else {
			super.onCommand(command);
		}
	}

	public final void paintContent(Graphics g) {
		super.paintContent(g);
		g.setColor(0x00000000);
		if (showPrompt) {
			g.drawString("请输入" + prompt + " ...", 20, getHeight() / 2 - 5,
					Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawString("请稍等 ...", 20, getHeight() / 2 - 5, Graphics.LEFT
					| Graphics.TOP);
		}

	}
}
