/*
 * Plays audio in one background thread fed by a FIFO queue. playClip queues a resource path, and
 * playSequence queues space-separated words for VoiceCache to turn into WAV bytes. Both return at
 * once and do nothing when muted or when no voice cache exists. run takes one item at a time,
 * builds a Player and starts it, then waits until playerUpdate sees end, error or stop, resets
 * playState to 0 and notifies. Callers reach the player through a lazily created static instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class SoundPlayer extends Thread implements PlayerListener {

	public VoiceCache audioStore = null;

	public static SoundPlayer instance = null; 
	public Vector queue = new Vector();
	/**
	 * 0 is idle, 1 is starting and 2 is playing; run dequeues only at 0.
	 */
	public int playState = 0;
	public boolean stopped = false; 
	public boolean muted = false; 
	public SoundPlayer() {
		ensureThreadStarted();
	}
	
	private void ensureThreadStarted() {
		// The thread starts only when sound_enable is 1 (the default) and a VoiceCache exists;
		// audioStore is then set, so start runs at most once per instance.
		if (audioStore == null && StoreData.getIntOrDefault("sound_enable", 1) == 1) {
			audioStore = VoiceCache.getInstance();
			if (audioStore != null) {
				start();
			}
		}
	}
	
	public static void setMuted(boolean b) {
		SoundPlayer playerInstance = getInstance();
		if (playerInstance != null) { 
			if (playerInstance.muted != b) {
				playerInstance.muted = b;
				if (b)AppController.showMessage("语音开启！", 2);
				else  AppController.showMessage("语音关闭！", 2);
			}
		}
	}

	public static boolean isMuted() {
		SoundPlayer playerInstance = getInstance();
		if (playerInstance != null) return playerInstance.muted;
		return false; 
	}
	private static SoundPlayer getInstance() {
		if (instance == null) {
			instance = new SoundPlayer();
		}
		// Rechecked on every access, so enabling sound later still starts the thread.
		instance.ensureThreadStarted();
		return instance; 
	}

	public static void playSequence(String str) {
		SoundPlayer playerInstance = getInstance();
		if (playerInstance == null) return;
		synchronized (playerInstance) {
			if (playerInstance.audioStore == null) {
				return; // return instantly.
			}
			if (playerInstance.muted) {
				return; // return instantly.
			}
			try {
				// "turn left ahead" becomes three words, queued with code 1.
				Vector vec = CommonUtils.splitByString(str, " ");
				String[] strs = new String[vec.size()];
				for (int i=0;i<strs.length;i++) {
					strs[i] = (String)vec.elementAt(i);
				}
				StringArrayHolder h = new StringArrayHolder(1, strs);
				playerInstance.queue.addElement(h);
				// Wakes run if it is waiting for an item.
				playerInstance.notifyAll();
			} catch (Exception e) {
				e.printStackTrace(); 
			}
		}
	}
	

	public static void playClip(String path) {
		SoundPlayer playerInstance = getInstance();
		if (playerInstance == null) return;
		synchronized (playerInstance) {
			if (playerInstance.audioStore == null) {
				return; // return instantly.
			}
			if (playerInstance.muted) {
				return; // return instantly.
			}
			try {
				StringArrayHolder h = new StringArrayHolder(0, path);
				playerInstance.queue.addElement(h);
				playerInstance.notifyAll();
			} catch (Exception e) {
				e.printStackTrace(); 
			}
		}
	}

	public final void run() {
		InputStream in = null;
		Player player = null; 
		while (true) {
			try {
				if (stopped) break; 
				StringArrayHolder h = null;
				synchronized (this) {
					// Waits first for an item, then for the previous player to finish.
					while(queue.size()==0) {
						wait();
					}
					while(playState != 0) {
						this.wait();
					}
					h = (StringArrayHolder)queue.firstElement();
					queue.removeElementAt(0);
				}
				if (h.code == 0) {
					in = getClass().getResourceAsStream(h.values[0]);
					// On this platform prefix, the clip bytes are copied into the record store and
					// read back, just as the code 1 path always does.
					if (AppController.getPlatform().startsWith("Nokia9300")) {
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						while (true) {
							int c = in.read();
							if (c != -1) {
								bout.write(c);
							} else {
								break;
							}
						}
						byte[] rawBytes = bout.toByteArray();
						in.close();
						RecordStore recordStore = RecordStore.openRecordStore("Audio_Player_Data", true);
						try {
							// getNextRecordID()-1 is the last id handed out; when records exist
							// that record is overwritten, so repeated clips reuse one record
							// instead of adding more.
							int maxRecId = recordStore.getNextRecordID() - 1;
							if (recordStore.getNumRecords() > 0) {
								recordStore.setRecord(maxRecId, rawBytes, 0, rawBytes.length);
							} else {
								maxRecId = recordStore.addRecord(rawBytes, 0, rawBytes.length);
							}
							in = new ByteArrayInputStream(recordStore.getRecord(maxRecId));
						} finally {
							recordStore.closeRecordStore();
						}
					}
					// The content type comes from the last three letters of the path: wav, mid or
					// mp3.
					String sx = h.values[0].substring(h.values[0].length() - 3);
					if (sx.equals("wav")) {
						player = Manager.createPlayer(in, "audio/x-wav"); 
					} else if (sx.equals("mid")) {
						player = Manager.createPlayer(in, "audio/midi"); 
					} else if (sx.equals("mp3")) {
						player = Manager.createPlayer(in, "audio/mpeg"); 
					}
				} else {
					// For code 1 items, VoiceCache builds the bytes from the words; they go
					// through the record store the same way and are always played as WAV.
					byte[] bb = audioStore.buildVoiceStream(h.values);
					RecordStore recordStore = RecordStore.openRecordStore("Audio_Player_Data", true);
					try {
						int maxRecId = recordStore.getNextRecordID() - 1;
						if (recordStore.getNumRecords() > 0) {
							recordStore.setRecord(maxRecId, bb, 0, bb.length);
						} else {
							maxRecId = recordStore.addRecord(bb, 0, bb.length);
						}
						in = new ByteArrayInputStream(recordStore.getRecord(maxRecId));
					} finally {
						recordStore.closeRecordStore();
					}
					player = Manager.createPlayer(in, "audio/x-wav");
				}
				player.addPlayerListener(this);
				player.realize();
				player.prefetch(); 
				// playState is 1 while start runs and 2 once it returns; only playerUpdate or the
				// error path sets it back to 0.
				playState = 1;
				player.start();
				playState = 2;
				in.close();
				in = null; 
			} catch (Exception e) {
				try {
					if (in != null) in.close();
				} catch (Exception e3) {
					e3.printStackTrace();
				}
				in = null;
				try {
					player.removePlayerListener(this);
					player.deallocate();
					player.close();
					// Resetting to 0 here lets run take the next item after a failed clip.
					playState = 0;
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				StringBuffer sb = new StringBuffer();
				sb.append("Speaker run :").append(e.toString());
			}
		}// end while
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		try {
			// Any of these three events ends the clip: the player is released and run is woken.
			if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.ERROR)
					|| event.equals(PlayerListener.STOPPED)) {
				player.removePlayerListener(this);
				player.deallocate();
				player.close();
				playState = 0;
				synchronized (this) {
					notifyAll();
				}
			}
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer();
			sb.append("Speaker playerUpdate:").append(e.toString());
		}
	}
}
