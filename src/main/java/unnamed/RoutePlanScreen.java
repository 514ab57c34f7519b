/*
 * Menu screen holding an ordered list of map markers as route points; the last entry is the
 * destination. Menu commands add, insert, view, edit and delete points. The navigate command
 * either sends the points to the server through requestRoute or tears down a running guidance
 * panel. onResponse arrives later with the route, builds a Navigator layer and keeps it in
 * guidancePanel. A non-null guidancePanel marks navigation as active for showMenu, onResumed and
 * the navigate command. activeItem holds the marker highlighted for editing until
 * clearPointerTarget drops it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class RoutePlanScreen extends MenuScreen implements ActionListener, NetworkListener {
   public TreeNode mapPickCommand = null;
   public TreeNode insertCommand = null;
   public TreeNode viewCommand = null;
   public TreeNode deleteCommand = null;
   public TreeNode editCommand = null;
   public TreeNode navigateCommand = null;
   public TreeNode exitCommand = null;
   /**
    * Non-null only from a successful route response until the next teardown. Every teardown
    * removes the layer, calls refresh, then clears the field.
    */
   public Navigator guidancePanel = null;
   public MapMarker activeItem = null;

   public RoutePlanScreen() {
      // Passes a null parent screen; the back key is mapped to the exit command below.
      super("\u8def\u5f84\u89c4\u5212", (Screen)null);
      ((Canvas)this).setFullScreenMode(true);
      TreeNode menu = super.menuTree.selectedIndex;
      this.insertCommand = menu.createChild(-1, "\u63d2\u5165\u7ecf\u8fc7\u70b9");
      this.viewCommand = menu.createChild(-1, "\u67e5\u770b\u7ecf\u8fc7\u70b9\u4f4d\u7f6e");
      this.editCommand = menu.createChild(-1, "\u4fee\u6539\u7ecf\u8fc7\u70b9\u4f4d\u7f6e");
      this.deleteCommand = menu.createChild(-1, "\u5220\u9664\u5f53\u524d\u7ecf\u8fc7\u70b9");
      this.navigateCommand = menu.createChild(-1, "\u5f00\u59cb\u5bfc\u822a");
      // This child is kept in no field, so selecting it matches no branch in onCommand and does
      // nothing.
      menu.createChild(-1, "-");
      this.exitCommand = menu.createChild(-1, "\u9000\u51fa");
      super.backButton.setText("\u9000\u51fa");
      ((MenuScreen)this).setBackMenu(this.exitCommand);
      ((ItemListScreen)this).showIndex = false;
   }

   public final void clearGuidancePanel() {
      this.guidancePanel = null;
   }

   public final void onResumed() {
      // A missing setting defaults to 1, so resuming re-requests the route unless AUTO_RENAVIGATE
      // is stored as another value. In that case any guidance panel is torn down instead.
      if (StoreData.getIntOrDefault("AUTO_RENAVIGATE", 1) == 1) {
         this.requestRoute();
      } else {
         if (this.guidancePanel != null) {
            AppController.getZoomBar().removeLayer(this.guidancePanel);
            this.guidancePanel.refresh();
         }
         this.guidancePanel = null;
      }

   }

   public final void onTap(int x, int y) {
      if (((ItemListScreen)this).getItemCount() > 0) {
         System.out.println("\u6d4b\u8bd5\u7ecf\u8fc7\u70b9");
         MapMarker marker;
         PixelPoint point;
         // Only the first list entry is checked, and only an exact pixel match on its target
         // removes it. A tap at (100,50) removes it only if that target is exactly (100,50).
         if ((point = (marker = (MapMarker)((ItemListScreen)this).getItem(0).payload).target).pixelX == x && point.pixelY == y) {
            AppController.getZoomBar().removeLayer(marker);
            ((ItemListScreen)this).removeItemAt(0);
         }
      }

   }

   public final void clearPointerTarget() {
      if (this.activeItem != null) {
         this.activeItem.highlighted = false;
         this.activeItem = null;
      }

   }

   public final void showMenu() {
      // Sets the navigate label from the current navigation state before the menu is drawn.
      if (this.guidancePanel == null) {
         this.navigateCommand.setText(" \u9a7e\u8f66\u5bfc\u822a ");
      } else {
         this.navigateCommand.setText(" \u7ec8\u6b62\u5bfc\u822a ");
      }

      super.showMenu();
   }

   // The last entry is the destination, all others are numbered waypoints.
   private void refreshPointLabels() {
      // Writes the same label to the list entry and to its marker, so the list and the map agree.
      // With three entries, indices 0 and 1 are numbered 1 and 2, and index 2 becomes the
      // destination. It runs after every add, insert and delete because positions shift.
      for(int i = 0; i < ((ItemListScreen)this).getItemCount(); ++i) {
         String label;
         if (i == ((ItemListScreen)this).getItemCount() - 1) {
            label = "\u7ec8\u70b9";
         } else {
            label = (new StringBuffer("\u7b2c ")).append(i + 1).append(" \u7ecf\u8fc7\u70b9").toString();
         }

         ((ItemListScreen)this).getItem(i).label = label;
         MapMarker marker;
         (marker = (MapMarker)((ItemListScreen)this).getItem(i).payload).setLabel(label);
      }

   }

   public final void onCommand(Marker command) {
      // A null command is ignored.
      if (command == null) {
      } else {
         TransformPoint pos;
         TransformPoint point;
         int selected;
         MapMarker marker;
         if (this.mapPickCommand == command) {
            pos = AppController.getZoomBar().getCenter();
            ((ItemListScreen)this).addItem(0, "\u7ecf\u8fc7\u70b9", AppController.getZoomBar().createMarker(-1, "\u7ecf\u8fc7\u70b9", pos, true, true));
            this.refreshPointLabels();
         } else {
            if (command == this.insertCommand) {
               pos = AppController.getZoomBar().getCenter();
               marker = AppController.getZoomBar().createMarker(-1, "\u7ecf\u8fc7\u70b9", pos, true, true);
               // The new marker is placed at the current map center and inserted at the selected
               // position. A negative index means nothing was inserted, so nothing is highlighted.
               int index = ((ItemListScreen)this).insertEntry(((ItemListScreen)this).selectedIndex, 0, "\u7ecf\u8fc7\u70b9", marker);
               this.refreshPointLabels();
               if (index >= 0) {
                  this.activeItem = (MapMarker)((ItemListScreen)this).getItem(index).payload;
                  this.activeItem.highlighted = true;
                  // The showScreen then returnToCanvas pair, also used by view, edit and
                  // requestRoute, leaves the list and shows the map.
                  AppController.showScreen(this);
                  AppController.returnToCanvas();
                  return;
               }

               return;
            }

            if (command == this.viewCommand) {
               if ((selected = ((ItemListScreen)this).selectedIndex) >= 0) {
                  AppController.getZoomBar().centerOn(((MapMarker)((ItemListScreen)this).getItem(selected).payload).target);
                  AppController.showScreen(this);
                  AppController.returnToCanvas();
                  return;
               }
            } else if (command == this.editCommand) {
               if ((selected = ((ItemListScreen)this).selectedIndex) >= 0) {
                  // The highlight stays set until clearPointerTarget is called.
                  this.activeItem = (MapMarker)((ItemListScreen)this).getItem(selected).payload;
                  this.activeItem.highlighted = true;
                  point = this.activeItem.target;
                  AppController.getZoomBar().centerOn(point);
                  AppController.showScreen(this);
                  AppController.returnToCanvas();
                  return;
               }
            } else if (command == this.deleteCommand) {
               if ((selected = ((ItemListScreen)this).selectedIndex) >= 0) {
                  // The marker comes from getSelectedItem while the list entry is removed by
                  // index, so both must refer to the same selection.
                  marker = (MapMarker)((ItemListScreen)this).getSelectedItem().payload;
                  AppController.getZoomBar().removeLayer(marker);
                  ((ItemListScreen)this).removeItemAt(selected);
                  this.refreshPointLabels();
               }
            } else if (command == this.navigateCommand) {
               if (this.guidancePanel == null) {
                  this.requestRoute();
               } else {
                  AppController.getZoomBar().removeLayer(this.guidancePanel);
                  this.guidancePanel.refresh();
                  this.guidancePanel = null;
               }
            } else if (command == this.exitCommand) {
               AppController.returnToCanvas();
            }
         }
      }

   }

   private void requestRoute() {
      // The network is checked first, and an empty list shows a tip and sends nothing.
      if (AppController.hasNetwork()) {
         if (((ItemListScreen)this).getItemCount() == 0) {
            CommonUtils.showTipAndWait("\u8bf7\u9009\u62e9\u76ee\u7684\u5730\uff01");
         } else {
            String waypoints = "";
            Object unused = null;
            PixelPoint here = AppController.getZoomBar().getCenter();
            // The origin is the map center, formatted as x,y, not a position fix.
            String origin = (new StringBuffer(String.valueOf(here.pixelX))).append(",").append(here.pixelY).toString();

            // Points closer than 100 units to the current position are skipped.
            for(int i = 0; i < ((ItemListScreen)this).getItemCount(); ++i) {
               TransformPoint target;
               PixelPoint point;
               // Distance is the sum of the x and y differences. With the center at (1000,1000), a
               // point at (1050,1030) scores 80 and is skipped, while (1200,900) scores 300 and is
               // appended, giving 1200,900. Several kept points form one flat list, x1,y1,x2,y2.
               if (Math.abs((point = (target = ((MapMarker)((ItemListScreen)this).getItem(i).payload).target).copy()).pixelX - here.pixelX) + Math.abs(point.pixelY - here.pixelY) > 100) {
                  if (!waypoints.equals("")) {
                     waypoints = (new StringBuffer(String.valueOf(waypoints))).append(",").toString();
                  }

                  waypoints = (new StringBuffer(String.valueOf(waypoints))).append(point.pixelX).append(",").append(point.pixelY).toString();
               }
            }

            if (waypoints.equals("")) {
               CommonUtils.showTipAndWait("\u76ee\u7684\u5730\u592a\u8fd1\uff0c\u4e0d\u80fd\u5bfc\u822a\uff01");
               return;
            }

            String url = ServerUrls.searchNavUrl(origin, waypoints);
            AppController.showScreen(this);
            AppController.returnToCanvas();
            AppController.refreshCanvas();
            AppController.showTimedMessage("\u8def\u5f84\u8ba1\u7b97\u4e2d");
            if (AppController.getNotice().isActive()) {
               AppController.recordEvent("\u8def\u5f84\u8ba1\u7b97\u4e2d \u8bf7\u7a0d\u5019");
            }

            HttpRequest request;
            // The request carries this screen as its listener, so the result comes back later
            // through onResponse.
            AppController.submitRequest(request = new HttpRequest(0L, url, this));
         }
      } else {
         CommonUtils.showTipAndWait("\u8be5\u529f\u80fd\u9700\u8981\u7f51\u7edc\u652f\u6301\uff01");
      }

   }

   public final void onResponse(HttpRequest response) {
      try {
         // A nonzero timestamp on the returned request is treated as failure and shown with level
         // 5.
         if (response.timestamp != 0L) {
            AppController.showMessage("\u8def\u5f84\u8ba1\u7b97\u5931\u8d25", 5);
            return;
         }

         // The success message is shown before parsing. A malformed reply therefore shows the
         // failure message from the catch block afterwards.
         AppController.showMessage("\u8def\u5f84\u8ba1\u7b97\u5b8c\u6bd5", 1);
         Vector vector;
         // The first element is the mode, narrowed to a byte, so a value of 200 would become -56.
         byte mode = (byte)Integer.parseInt((String)(vector = CommonUtils.parseStringList(response.data)).elementAt(0));
         // A negative mode with a second element is an error reply, and its text is shown. A lone
         // negative element still goes on to load a route.
         if (vector.size() > 1 && mode < 0) {
            CommonUtils.showTipAndWait((String)vector.elementAt(1));
         } else {
            Route route;
            (route = new Route()).loadPoints(vector, 1, mode);
            route.setReversed(true);
            // An existing panel is torn down before the new one replaces it, so this screen adds
            // at most one guidance layer at a time.
            if (this.guidancePanel != null) {
               AppController.getZoomBar().removeLayer(this.guidancePanel);
               this.guidancePanel.refresh();
            }
            this.guidancePanel = AppController.createPainter();
            this.guidancePanel.attachTo(AppController.getZoomBar());
            this.guidancePanel.setTitle("\u5bfc\u822a");
            this.guidancePanel.setRoute(route, "\u63d0\u793a\u70b9");
            this.guidancePanel.start();
            this.guidancePanel.setListener(this);
            AppController.getZoomBar().addLayer(this.guidancePanel);
            if (AppController.getNotice().isActive()) {
               AppController.recordEvent("\u8def\u5f84\u8ba1\u7b97\u5b8c\u6210 \u5bfc\u822a\u73b0\u5728\u5f00\u59cb \u8bf7\u6ce8\u610f\u5b89\u5168");
            }
         }
      } catch (Exception e) {
         // Any parse, index or cast error ends here with the failure message.
         Throwable e1 = e;
         AppController.showMessage("\u8def\u5f84\u8ba1\u7b97\u5931\u8d25", 5);
         e.printStackTrace();
         e1.toString();
      }

   }
}
