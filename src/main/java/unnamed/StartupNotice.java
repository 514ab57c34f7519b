/*
 * Loads the key map and, on a Nokia platform, stores 0 for autokeymap_enable when it still reads
 * 1. While the stored FR value is 1, it shows a welcome text dialog over the current screen.
 * Exceptions are only printed.
 */
package unnamed;

public class StartupNotice extends Thread {
	public static void showStartupNotice() {
	    KeyCodes.loadKeyMap();

		try {
			if(AppController.getPlatform().startsWith("Nokia") &&
					StoreData.getIntOrDefault("autokeymap_enable", 1) == 1){
				StoreData.putString("autokeymap_enable", String.valueOf(0));
			}

			if(StoreData.getIntOrDefault("FR", 1) == 1) {
				String hint = "\n免责声明:\n" +
						"　　软件提供的信息仅供参考，我们不对由此产生的问题担负责任。\n" +
						"\n操作提示:\n" +
						"　　放大地图:数字键1\n　　缩小地图:数字键3\n";
				TextDialog.showTextDialog(AppController.currentScreen(), "欢迎进入乐图世界", hint,
						1, 5000);
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
