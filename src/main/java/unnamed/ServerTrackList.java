/*
 * Screen listing the tracks stored on the server for the current account. pause submits the list
 * request with this screen as its listener, and onResponse turns the reply into Info entries.
 * Command 10 downloads the selected entry, and command 80 returns to the parent TrackListForm.
 */
package unnamed;

import java.util.Vector;

public final class ServerTrackList extends MenuScreen implements NetworkListener {
   public TrackListForm parentScreen = null;

   public ServerTrackList(TrackListForm parentScreen) {
      super("服务器上的轨迹列表", parentScreen);
      this.parentScreen = parentScreen;
      TreeNode root = super.menuTree.selectedIndex;
      ((MenuScreen)this).setMenu(root.createChild(10, "下载轨迹"));
      ((MenuScreen)this).setBackMenu(root.createChild(80, "返回"));
   }

   public final void onCommand(Marker command) {
      // Read before the null check. A negative value means no entry is selected, and a download
      // request then only shows a tip.
      int selected = ((ItemListScreen)this).selectedIndex;
      if (command == null) {
         return;
      }
      // A started download falls through to case 80 and returns to the parent screen.
      switch (command.id) {
         case 10:
            if (selected < 0) {
               CommonUtils.showTipAndWait("请先选择轨迹");
               return;
            }

            Info info = (Info)((ItemListScreen)this).getItem(selected).payload;
            // If canDownload refuses, the screen stays open and nothing is downloaded.
            if (!AppController.getMenu().canDownload(info.title, (Toggler)null)) {
               return;
            }

            AppController.getMenu().download(info.size, info.title);
         case 80:
            AppController.pushScreen((ScreenHost)this.parentScreen);
         default:
      }
   }

   public final void pause() {
      super.pause();
      // The account is URL-encoded as the first argument, and the second argument is left empty.
      // The query is appended directly to the search URL with no separator added here.
      String url = (new StringBuffer(String.valueOf(ServerUrls.searchTrackUrl()))).append("rsargs[]=").append(CommonUtils.urlEncode(String.valueOf(AppController.settings.account))).append("&rsargs[]=").toString();
      HttpRequest request;
      AppController.submitRequest(request = new HttpRequest(0L, url, this));
   }

   public final void onResponse(HttpRequest response) {
      if (response.success) {
         Vector vector;
         int count;
         // The reply is a count followed by one triple of size, title and flags per track. For
         // 2,10,a,1,20,b,0, the first track reads elements 1 to 3 and the second reads 4 to 6,
         // labeled a(1) and b(0). A negative count means element 1 holds a message to show.
         if ((count = Integer.parseInt((vector = CommonUtils.parseStringList(response.data)).elementAt(0).toString())) >= 0) {
            for(int i = 0; i < count; ++i) {
               Info info;
               (info = new Info()).size = Integer.parseInt((String)vector.elementAt(1 + 3 * i));
               info.title = (String)vector.elementAt(2 + 3 * i);
               info.flags = Integer.parseInt((String)vector.elementAt(3 + 3 * i));
               ((ItemListScreen)this).addItem(0, (new StringBuffer(String.valueOf(info.title))).append("(").append(info.flags).append(")").toString(), info);
            }
         } else {
            CommonUtils.showTipAndWait((String)vector.elementAt(1));
         }
      } else {
         CommonUtils.showTipAndWait("获取轨迹列表失败!");
      }

   }
}
