// Stand-in for BlackBerry net.rim.device.api.system.Application: the members the program calls
// (compile-level: the BlackBerry paths run only when microedition.platform starts with RIM or
// BlackBerry, never on this host). No key or file-journal events arise here to hand to listeners.
package net.rim.device.api.system;

import net.rim.device.api.io.file.FileSystemJournalListener;

public class Application {

	public void addKeyListener(KeyListener listener) {
	}

	public void removeKeyListener(KeyListener listener) {
	}

	public void addFileSystemJournalListener(FileSystemJournalListener listener) {
	}

	public void removeFileSystemJournalListener(FileSystemJournalListener listener) {
	}
}
