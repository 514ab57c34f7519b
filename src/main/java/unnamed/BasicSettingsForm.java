/*
 * Settings screen whose six exclusive choice groups store their selected index in StoreData as the
 * integer value of each setting. loadSettings copies the stored values, with a default per key,
 * into the groups, and the save command writes them back; both commands then return to
 * AppController.canvas. A changed WAP proxy, message check interval or automatic map download sets
 * changed, which shows a restart notice, while sound takes effect at once through SoundPlayer.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public abstract class BasicSettingsForm extends BaseForm implements
		CommandListener, ItemStateListener {
	/**
	 * A group's stored value is its selected index, so the order of the append calls in the
	 * constructor defines what 0, 1 and 2 mean for that key; reordering the options changes the
	 * meaning of data already stored.
	 */
	public ChoiceGroup autoLoginGroup = new ChoiceGroup("自动登录",
			ChoiceGroup.EXCLUSIVE);
	public ChoiceGroup messageCheckGroup = new ChoiceGroup("消息检查",
			ChoiceGroup.EXCLUSIVE);
	public ChoiceGroup soundGroup = new ChoiceGroup("声音", ChoiceGroup.EXCLUSIVE);
	public ChoiceGroup wapProxyGroup = new ChoiceGroup("WAP代理",
			ChoiceGroup.EXCLUSIVE);
	public ChoiceGroup autoKeymapGroup = new ChoiceGroup("自动开启按键设定",
			ChoiceGroup.EXCLUSIVE);
	public ChoiceGroup autoDownloadMapGroup = new ChoiceGroup("自动下载地图",
			ChoiceGroup.EXCLUSIVE);
	public Command saveCommand = new Command("保存", Command.OK, 1);
	public Command backCommand = new Command("返回", Command.BACK, 2);
	public boolean changed = false;

	public BasicSettingsForm() {
		super("基本设置");
		this.addCommand(saveCommand);
		this.addCommand(backCommand);
		this.setCommandListener(this);
		autoLoginGroup.append("否", null);
		autoLoginGroup.append("是", null);
		messageCheckGroup.append("每10秒", null);
		messageCheckGroup.append("每分钟", null);
		messageCheckGroup.append("每10分钟", null);
		wapProxyGroup.append("关闭", null);
		wapProxyGroup.append("打开", null);
		autoKeymapGroup.append("关闭", null);
		autoKeymapGroup.append("打开", null);
		this.append(autoLoginGroup);
		this.append(messageCheckGroup);
		soundGroup.append("关闭", null);
		soundGroup.append("打开", null);
		this.append(soundGroup);
		this.append(wapProxyGroup);
		this.append(autoKeymapGroup);
		autoDownloadMapGroup.append("关闭", null);
		autoDownloadMapGroup.append("开启", null);
		this.append(autoDownloadMapGroup);
		this.setItemStateListener(this);
	}

	/**
	 * Selections do nothing as they change; nothing takes effect until the save command.
	 */
	public void itemStateChanged(Item item) {
	}

	/**
	 * Must run before the form is shown, or each group keeps its initial first-option selection.
	 * These defaults must match the ones used in commandAction's comparisons: with no stored
	 * message_check_interval, index 1 ("every minute") is selected, and saving it unchanged
	 * compares 1 with the default 1, so changed is not set.
	 */
	public void loadSettings() {
		autoLoginGroup.setSelectedIndex(StoreData.getIntOrDefault(
				"autoLogin", 0), true);
		messageCheckGroup.setSelectedIndex(StoreData.getIntOrDefault(
				"message_check_interval", 1), true);
		soundGroup.setSelectedIndex(StoreData.getIntOrDefault("sound_enable", 1),
				true);
		autoKeymapGroup.setSelectedIndex(StoreData.getIntOrDefault(
				"autokeymap_enable", 1), true);
		wapProxyGroup.setSelectedIndex(StoreData.getIntOrDefault("wapproxy_enable",
				0), true);
		autoDownloadMapGroup.setSelectedIndex(StoreData.getIntOrDefault(
				"AUTO_DOWNLOAD_MAP", 1), true);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (saveCommand == command) {
			// Auto login and automatic key mapping are written unconditionally and never trigger
			// the restart notice.
			StoreData.putInt("autoLogin", autoLoginGroup.getSelectedIndex());
			if (wapProxyGroup.getSelectedIndex() != StoreData.getIntOrDefault(
					"wapproxy_enable", 0)) {
				StoreData.putInt("wapproxy_enable",
						wapProxyGroup.getSelectedIndex());
				changed = true;
			}
			StoreData.putInt("autokeymap_enable", autoKeymapGroup.getSelectedIndex());
			if (StoreData.getIntOrDefault("message_check_interval", 1) != messageCheckGroup
					.getSelectedIndex()) {
				StoreData.putInt("message_check_interval", messageCheckGroup
						.getSelectedIndex());
				changed = true;
			}
			
			// The map setting is written as the decimal string of the index rather than through
			// putInt.
			if (StoreData.getIntOrDefault("AUTO_DOWNLOAD_MAP", 1) != autoDownloadMapGroup
					.getSelectedIndex()) {
				StoreData.putString("AUTO_DOWNLOAD_MAP", 
						"" + autoDownloadMapGroup.getSelectedIndex());
				changed = true;
			}
			
			// Index 1 is the "on" option; the mute state goes to SoundPlayer immediately, so sound
			// needs no restart.
			if (soundGroup.getSelectedIndex() == 1) {
				StoreData.putString("sound_enable","1");
				SoundPlayer.setMuted(false);
			}
			else {
				StoreData.putString("sound_enable", "0");
				SoundPlayer.setMuted(true);
			}
				
			// The canvas is pushed before the timed message so the notice appears over the screen
			// being returned to.
			AppController.pushScreen((ScreenHost) AppController.canvas);
			if (changed)
				AppController.showTimedMessage("设置在重新启动后生效！");
		} else if (backCommand == command) {
			AppController.pushScreen((ScreenHost) AppController.canvas);
		}
	}
}
