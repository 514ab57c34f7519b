/*
 * Watches the file system journal for a new JPEG and hands its bytes to the pending picture
 * listener of a PhotoCapture. Each change walks entries from the newest back to capture.lastUsn.
 * The first entry with event code 2 and ".jpg" in its path is read whole, delivered once, and ends
 * the watch through stopWatching.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import net.rim.device.api.io.file.FileSystemJournal;
import net.rim.device.api.io.file.FileSystemJournalEntry;
import net.rim.device.api.io.file.FileSystemJournalListener;

final class JpegJournalListener implements FileSystemJournalListener {
	private PhotoCapture capture;
	JpegJournalListener(PhotoCapture capture) {
		this.capture=capture;
	}
	
	public final void fileJournalChanged() {
		long nextUSN = FileSystemJournal.getNextUSN();
	    // With lastUsn 40 and next USN 43, entries 42, 41 and 40 are checked. lastUsn then moves
	    // to 43 whether or not a match is found, so those entries are not rescanned.
	    long USN = nextUSN - 1;

	    // walk back through the journal entries not seen yet
	    while (USN >= capture.lastUsn) {
	    	FileSystemJournalEntry entry = FileSystemJournal.getEntry(USN);

	        if (entry != null && entry.getEvent() == 2 &&
	        		entry.getPath().indexOf(".jpg") != -1) {
	        	capture.lastUsn = nextUSN;
	        	capture.imagePath = entry.getPath();

				try {

					if (capture.pictureListener == null) {
						return;
					}

					FileConnection fc = (FileConnection) Connector.open("file://" + capture.imagePath);

					byte[] data;
					InputStream is = null;
					try {
						data = new byte[(int) fc.fileSize()];

						is = fc.openInputStream();
						int off = 0;
						// read may return fewer bytes than asked, so it loops until the buffer is
						// full. An early end of stream throws instead of leaving a short image.
						while (off < data.length) {
							int n = is.read(data, off, data.length - off);
							if (n < 0) {
								throw new IOException("Unexpected end of image file");
							}
							off += n;
						}
					} finally {
						try {
							if (is != null) {
								is.close();
							}
						} finally {
							fc.close();
						}
					}

					capture.pictureListener.onImageReady(data, null);
					capture.pictureListener = null;

				} catch (IOException ex) {
					ex.printStackTrace();
				}

				capture.stopWatching();

	            return;
	        }

	        USN--;
	    }

	    capture.lastUsn = nextUSN;
	}

}
