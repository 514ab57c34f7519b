/*
 * Map marker for a point of interest that opens a three-entry menu: details, rating and
 * navigation. Choosing details fetches the place's description and shows it in a dialog when
 * onResponse gets the tag-0 reply. Rating opens RatingForm for the same place, and navigation
 * hands the marker's target to the zoom bar. Commands that match none of the three buttons go to
 * MapMarker.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class PoiDetailForm extends MapMarker implements NetworkListener
{

    public TreeNode detailButton = new TreeNode(" 详情 ");
    public TreeNode navigateButton = new TreeNode(" 导航到此地 ");
    public TreeNode commentButton = new TreeNode(" 评价 ");
    /**
     * Supplies the id (its state field) for both the detail request and RatingForm; the details
     * and rating branches dereference it, so a null place would throw there.
     */
    public PoiInfo place = null;

    public PoiDetailForm(int index, String label, TransformPoint point,
        Image icon, PoiInfo place)
    {
        super(index);

        this.place = place;
        offsetX = 3;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        setAnchor(5);
        setIcon(icon);
        setLabel(label, 0xFF0000, 0xFFFFFF, -1, 1);
        showText = false;
        setTarget(point);

        // The three buttons are added as children of the Behavior's root node in the order
        // details, rating, navigate, and owner points back to this marker.
        action = new Behavior();
        action.mode = 1;
        TreeNode menu = action.root;
        menu.addChild(detailButton);
        menu.addChild(commentButton);
        menu.addChild(navigateButton);
        action.owner = this;
    }

    public void onCommand(Marker cmd)
    {
        if (cmd == detailButton)
        {
            // checkNetwork gates both network actions; when it returns false, nothing is sent and
            // no screen is opened.
            if (AppController.checkNetwork())
            {
                String url = ServerUrls.getAnchorDetailUrl(place.state);
                HttpRequest request = new HttpRequest(0, url, this);
                // Allows one retry for this request.
                request.retries = 1;
                AppController.submitRequest(request);
            }
        } else if (cmd == navigateButton)
        {
            // Navigation needs no network check; it only uses the target set in the constructor.
            AppController.getZoomBar().navigateTo(target);
        } else if (cmd == commentButton)
        {
            if (AppController.checkNetwork())
            {
                AppController.pushScreen(new RatingForm(place.state));
            }
        } else
        {
            super.onCommand(cmd);
        }
    }

    public void onResponse(HttpRequest response)
    {
        // timestamp is the request tag; only tag 0, the detail request, is handled, and replies
        // with any other tag are ignored.
        switch ((int) response.timestamp)
        {
            case 0:
                if (response.success)
                {
                    Vector fields = CommonUtils.parseStringList(response.data);
                    // Element 1 of the parsed reply is the description text; element 0 is not
                    // examined here.
                    String info = fields.elementAt(1).toString();
                    TextDialog.showTextDialog(AppController.canvas, "标注信息",
                        info, 1, -1);
                } else
                {
                    CommonUtils.showTipAndWait("获取标注介绍失败");
                }
                break;
        }
    }
}
