// Stand-in for the phone's camera behind JSR-135 javax.microedition.media.Manager. MicroEmulator's own
// Manager (microemu-midp) answers createPlayer(String) with null for every locator; this class is
// compiled with the program, so it comes ahead of microemu-midp's on the class path and replaces it:
// "capture://video" opens a camera whose snapshot is the image file named by -Dcamera (default
// stubs/camera.png); sound streams go to the emulator's own audio players, as its Manager does.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.BasicPlayer;

public final class Manager {
	public static Player createPlayer(String locator) throws IOException, MediaException {
		return "capture://video".equals(locator) ? new Camera() : null;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		Player player = null;
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer sampled = new SampledAudioPlayer();
			sampled.open(stream, type);
			player = sampled;
		} else if (type.equals("audio/midi")) {
			MidiAudioPlayer midi = new MidiAudioPlayer();
			midi.open(stream, type);
			player = midi;
		}
		if (player != null) {
			MIDletBridge.addMediaPlayer(player);
		}
		return player;
	}

	/** The camera: its video control hands out the image file's bytes as the snapshot. */
	static final class Camera extends BasicPlayer implements VideoControl {
		public Object initDisplayMode(int mode, Object arg) {
			return null;
		}

		public void setDisplayLocation(int x, int y) {
		}

		public void setDisplaySize(int width, int height) {
		}

		public void setVisible(boolean visible) {
		}

		public byte[] getSnapshot(String imageType) throws MediaException {
			try {
				InputStream in = new FileInputStream(System.getProperty("camera", "stubs/camera.png"));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				in.close();
				return out.toByteArray();
			} catch (IOException e) {
				throw new MediaException(e.toString());
			}
		}

		public void close() {
			setState(CLOSED);
		}

		public String getContentType() {
			return "video/raw";
		}

		public Control[] getControls() {
			return new Control[] {this};
		}

		public Control getControl(String type) {
			return type.endsWith("VideoControl") ? this : null;
		}
	}
}
