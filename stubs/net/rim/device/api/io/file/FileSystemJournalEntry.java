// Stand-in for BlackBerry net.rim.device.api.io.file.FileSystemJournalEntry: the members the program calls
// (compile-level: the BlackBerry paths run only when microedition.platform starts with RIM or
// BlackBerry, never on this host).
package net.rim.device.api.io.file;

public final class FileSystemJournalEntry {
	private final int event;
	private final String path;

	FileSystemJournalEntry(int event, String path) {
		this.event = event;
		this.path = path;
	}

	public int getEvent() {
		return event;
	}

	public String getPath() {
		return path;
	}
}
