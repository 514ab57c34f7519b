// Stand-in for BlackBerry net.rim.device.api.io.file.FileSystemJournal: the members the program
// calls (compile-level: the BlackBerry paths run only when microedition.platform starts with RIM or
// BlackBerry, never on this host). This host keeps no file-system journal: it has no entries.
package net.rim.device.api.io.file;

public final class FileSystemJournal {

	public static long getNextUSN() {
		return 0;
	}

	public static FileSystemJournalEntry getEntry(long usn) {
		return null;
	}
}
