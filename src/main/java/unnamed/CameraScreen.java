/*
 * Shows a live camera feed on this canvas, lets the user take a still image, and hands the image
 * bytes back to the owning AddMarkerForm on leaving. pause() creates the capture player the first
 * time it runs and draws video straight onto this screen. onCommand switches between capture and
 * retake by reading the button label, and stops or restarts the same player each time.
 * paintContent draws the frozen preview and any accumulated progress or error text. The player is
 * closed only by the back command, so it lives across pause calls until then.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraScreen extends TitleBarScreen {
    public final TreeNode backItem = new TreeNode("返回");
    public final TreeNode captureButton = new TreeNode("拍照");
    /**
     * Encoded bytes of the last capture; null while the live feed is showing.
     */
    public byte[] snapshot = null;
    public Player player;
    public VideoControl videoControl;
    public int displayWidth = 0, displayHeight = 0;
    public AddMarkerForm owner = null;
    public Image preview = null;
    public String status = "";

    public CameraScreen(ScreenHost parent, AddMarkerForm owner) {
        super("视频", parent);
        this.owner = owner;
        this.addItem(captureButton);
        this.addItem(backItem);
        this.setCurrentItem(captureButton);
        this.setReturnItem(backItem);
    }

    public final void onCommand(Action command) {
        if (command == captureButton) {
            try {
                // The button label is the state: "拍照" means the feed is live, "重拍" means a
                // snapshot is held.
                if (captureButton.name == "拍照") {
                    // getSnapshot(null) asks for the platform's default image encoding; the bytes
                    // are kept for the owner and also decoded into preview for painting.
                    snapshot = videoControl.getSnapshot(null);
                    preview = Image.createImage(new ByteArrayInputStream(snapshot));
                    // Stops the live feed while the captured image is on screen; the retake branch
                    // restarts it.
                    player.stop();
                    captureButton.setText("重拍");
                    return;
                } else if (captureButton.name == "重拍") {
                    snapshot = null;
                    preview = null;
                    player.start();
                    captureButton.setText("拍照");
                    return;
                }
            } catch (MediaException e) {
                // Errors go into status rather than a dialog, so paintContent prints them over the
                // content area.
                status += e.toString() + " \n";
                e.printStackTrace();
            } catch (Exception e) {
                status += e.toString() + " \n";
                e.printStackTrace();
            }
        } else if (command == backItem) {
            // The owner receives null if nothing was captured or a retake was started.
            owner.setPhoto(snapshot);
            // Closing releases the camera; clearing both fields makes the next pause() build a
            // fresh player.
            if (player != null) {
                player.close();
                player = null;
                videoControl = null;
            }
            AppController.pushScreen(parent);
            return;
        } else {
            super.onCommand(command);
        }
    }

    public final void paintContent(Graphics g) {
        super.paintContent(g);
        if (preview != null) {
            g.drawImage(preview, area.x, area.y, Graphics.LEFT | Graphics.TOP);
        }
        // Nothing more is drawn when status is empty, which pause() ensures after a successful
        // setup.
        if (status == null || "".equals(status)) {
            return;
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Text is wrapped to the area width and stacked one font height per line from the area's
        // top-left corner.
        Vector lines = CommonUtils.wrapTextToWidth(status, font, area.width);
        g.setColor(0x00000000);
        for (int line = 0; line < lines.size(); line++) {
            g.drawString((String) lines.elementAt(line), area.x, area.y + line * font.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void pause() {
        this.setFullScreenMode(true);
        super.pause();
        boolean failed = false;
        try {
            // Setup runs once per player lifetime; later pauses reuse the running player.
            if (player == null) {
                // Each step appends a marker, so after an exception status shows how far setup
                // got, followed by the error text.
                status += "Create Player\n";
                player = Manager.createPlayer("capture://video");
                player.realize();
                status += "getControl \n";
                videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
                // Without a VideoControl the player is still started, but no video is placed on
                // screen.
                if (videoControl != null) {
                    status += "initDisplayMode \n";
                    // Display video directly on this canvas.
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                    videoControl.setDisplayLocation(area.x, area.y);
                    displayWidth = area.width;
                    displayHeight = area.height;
                    videoControl.setDisplaySize(area.width, area.height);
                    // Make video visible.
                    videoControl.setVisible(true);
                }
                status += "start \n";
                player.start();
            }
        } catch (Exception e) {
            status += e.toString() + " \n";
            e.printStackTrace();
            failed = true;
        }
        // On success the progress markers are discarded so no text covers the video.
        if (!failed) {
            status = "";
        }
    }
}
