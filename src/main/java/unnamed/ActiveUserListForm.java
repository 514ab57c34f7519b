/*
 * Fetches the recently active players from the server and shows them as a list, then hands the
 * chosen entry back to the calling list screen. The constructor shows a loading line and queues
 * the request. onResponse replaces the list with the parsed players. onCommand passes the selected
 * City to onItemSelected and goes back to the caller, or to the main canvas when there is no
 * caller.
 */
package unnamed;

import java.util.Vector;

// 活跃用户列表画面
public final class ActiveUserListForm extends MenuScreen implements NetworkListener {
	public TreeNode selectButton = new TreeNode(" 选定 ");
	// 回调的画面
	public ListScreen listener = null;
	
	public ActiveUserListForm(ListScreen pScreen){
		super("活跃用户列表",pScreen);
		listener = pScreen;
		setMenu(selectButton);
		appendItem("正在加载中...", null);
		AppController.enqueueRequest(0,ServerUrls.getLastActivePlayersUrl(),this);
	}
	
	public final void onCommand(Marker cmd) {
		int valIndex = selectedIndex;
		// 选中用户回调
		if (cmd == selectButton) {
			if (valIndex >= 0) {
				City cityInfo = (City) getSelectedItem().c;
				if (listener != null) {
					listener.onItemSelected(cityInfo);
				}
			}

			if (listener == null) {
				AppController.returnToCanvas();
			}else{
				AppController.pushScreen(listener);
			}
		}
	}

	public final void onResponse(HttpRequest resp){
		clearItems();
		if(resp.success){
			Vector vectData = CommonUtils.parseStringList(resp.data);
			// The reply is a flat list: a count, then three fields per player (id, name, last
			// login time). Player i sits at indexes 3i+1 to 3i+3, so a count of 2 reads indexes 1
			// to 6.
			int count = Integer.parseInt((String)vectData.elementAt(0));
			for(int i = 0; i < count; i++){
				int id = Integer.parseInt((String)vectData.elementAt(i*3 + 1));
				String name = (String)vectData.elementAt(i*3 + 2);
				String lastLoginTime = (String)vectData.elementAt(i*3 + 3);
				City city = new City(id, name, lastLoginTime, -1);
				// Each entry is inserted at position 0, so the list shows the reply in reverse
				// order. The City object is kept as item data so onCommand can read it back.
				insertItem(0, city.id + " [" + city.name + "]", city);
			}
		}else{
			try{
				String strErr = new String(resp.data,"UTF-8");
				CommonUtils.showTipAndWait("下载失败：" + strErr);
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}
}
