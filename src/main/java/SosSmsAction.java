/**
 * Waypoint handler that, after a confirmation dialog, builds a text from the sender name and a
 * position in degrees. It hands that text, with the stored phone number, to GameApp.setSetting and
 * then shows a notice. The position comes from the network model when it is visible; otherwise,
 * after a second dialog, it comes from the screen centre point.
 */
final class SosSmsAction implements WaypointListener {
    private final String senderName;
    private final String phoneNumber;

    SosSmsAction(MapScreen outer, String name, String phone) {
        this.senderName = name;
        this.phoneNumber = phone;
    }

    public final void handle(MessageInfo info) {
        // Everything depends on the dialog returning 1; any other result does nothing.
        if (MessageBox.show(null, "\u63d0\u793a", "\n1\u3001\u6b64\u529f\u80fd\u8bf7\u614e\u7528\uff0c\u60a8\u7684\u201c\u547c\u6551\u201d\u53ef\u80fd\u7ed9\u4ed6\u4eba\u5e26\u6765\u9ebb\u70e6\uff1b\n 2\u3001\u547c\u6551\u4fe1\u606f\u4ec5\u4ec5\u662f\u60a8\u7684\u4f4d\u7f6e\u4fe1\u606f\uff0c\u8bf7\u5c3d\u5feb\u540c\u5bf9\u65b9\u8054\u7cfb\uff0c\u6b64\u4fe1\u606f\u6709\u53ef\u80fd\u88ab\u8bef\u89e3\u6210\u5783\u573e\u77ed\u4fe1\u6216\u8bc8\u9a97\u4fe1\u606f\uff1b\n3\u3001\u4e50\u56fe\u91c7\u7528\u7684\u5b9a\u4f4d\u6570\u636e\u53ef\u80fd\u6765\u81ea\u624b\u673a\u6216\u57fa\u7ad9\uff0c\u53ef\u80fd\u5b58\u5728\u8bef\u5dee\uff0c\u5982\u9700\u8981\u66f4\u52a0\u7cbe\u51c6\u7684\u5b9a\u4f4d\u4fe1\u606f\u8bf7\u91c7\u7528\u4e13\u4e1a\u8bbe\u5907\u3002", 0, -1) == 1) {
            if (GameApp.getNetwork().isVisible()) {
                Waypoint gpsPos = GameApp.getNetwork().getModel();
                IntPoint loc = gpsPos;
                // The chosen point gets state 1 before its coordinates are formatted.
                gpsPos.changeState((byte) 1);
                // Coordinates are in units of 1/100000 degree, so x 11640000 gives E116.4 and y
                // -3990000 gives S39.9. A value of exactly 0 takes W or S because the test is > 0.
                String smsBody = new StringBuffer(String.valueOf(this.senderName)).append("\u5728[").append(loc.x > 0 ? "E" : "W").append(Math.abs(((double) loc.x) / 100000.0d)).append(",").append(loc.y > 0 ? "N" : "S").append(Math.abs(((double) loc.y) / 100000.0d)).append("]\u5904\u9047\u9669\uff0c\u901f\u8054\u7cfb\uff01").toString();
                GameApp.setSetting(this.phoneNumber, smsBody);
                Utils.showMessage("\u77ed\u4fe1\u5df2\u53d1\u9001\uff01");
            } else if (MessageBox.show(null, "\u63d0\u793a", "GPS\u4f4d\u7f6e\u672a\u5b9a\u4f4d\uff0c\u662f\u5426\u7528\u5c4f\u5e55\u4e2d\u5fc3\u4f4d\u7f6e\u4ee3\u66ff\uff1f", 1, -1) == 1) {
                // Builds the same text as the branch above, but from the centre point.
                Waypoint center = GameApp.getSkinModel().getCenterPoint();
                IntPoint loc = center;
                center.changeState((byte) 1);
                String smsBody = new StringBuffer(String.valueOf(this.senderName)).append("\u5728[").append(loc.x > 0 ? "E" : "W").append(Math.abs(((double) loc.x) / 100000.0d)).append(",").append(loc.y > 0 ? "N" : "S").append(Math.abs(((double) loc.y) / 100000.0d)).append("]\u5904\u9047\u9669\uff0c\u901f\u8054\u7cfb\uff01").toString();
                GameApp.setSetting(this.phoneNumber, smsBody);
                Utils.showMessage("\u77ed\u4fe1\u5df2\u53d1\u9001\uff01");
            }
        }
    }
}
