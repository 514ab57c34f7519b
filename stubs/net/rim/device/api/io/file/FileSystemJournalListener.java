// Stand-in for BlackBerry net.rim.device.api.io.file.FileSystemJournalListener: the members the program calls
// (compile-level: the BlackBerry paths run only when microedition.platform starts with RIM or
// BlackBerry, never on this host).
package net.rim.device.api.io.file;

public interface FileSystemJournalListener {
	void fileJournalChanged();
}
