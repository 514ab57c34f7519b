/*
 * A map marker whose action menu holds one added entry, a delete node. Choosing it sends a delete
 * request for this marker's id, and a reply whose first field is "0" removes the marker from the
 * zoom bar and shows a tip. The instance is both the menu's owner and the request listener, so
 * onCommand and onResponse form one round trip.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class DeletableMarker extends MapMarker implements NetworkListener {

    public TreeNode deleteCmd = new TreeNode(" 删除 ");
    /**
     * Builds a mode-1 Behavior menu with deleteCmd under its root and sets this as owner, so that
     * choosing the node reaches onCommand; the label, target and marker.png icon are set after the
     * small system font.
     */
    public DeletableMarker(final int mId, final String text, final TransformPoint location) {
        super(mId);
        this.offsetX = 5;
        this.action = new Behavior();
        action.mode = 1;
        TreeNode root = action.root;
        root.addChild(deleteCmd);
        action.owner = this;
        super.setAnchor(9);

       this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        super.setLabel(text, 0xFF0000, 0xFFFFFF, 0xFF0000, 1);
        super.setTarget(location);
        super.setIcon(AppController.loadImage("marker.png"));
    }

    public final void onCommand(final Marker action) {
        // Matched by identity with deleteCmd; any other action is ignored.
        if (action == deleteCmd) {
            AppController.enqueueRequest(0, ServerUrls.deleteOffsetPointUrl(super.id), this);
        }
    }

    public final void onResponse(HttpRequest request) {
        if(request.success){
            Vector list = CommonUtils.parseStringList(request.data);
            // Only a first field of exactly "0" counts as deleted; any other value leaves the
            // marker in place and shows nothing.
            if("0".equals((String)list.elementAt(0))){
                AppController.getZoomBar().removeMark(this);
                CommonUtils.showTipAndWait("删除成功");   
                  
            }         
            
        } else {
            CommonUtils.showTipAndWait("获取介绍失败");
        }
    }
}
