/*
 * Fills each non-null DownloadTask's data from ResourceCache.loadBytes, given the task's size, and
 * appends the task to the shared results vector under that vector's lock. Setting cancelled stops
 * the loop before the next task, and a task that throws is skipped.
 */
package unnamed;

import java.util.Vector;

public final class TrackLoadThread extends Thread {
	
	public ResourceCache loader = null;
	public Vector results = null;
	public boolean cancelled = false;
	public DownloadTask[] tracks = null;
	
	public TrackLoadThread(DownloadTask[] tracks, ResourceCache loader, Vector results) {
		this.tracks = tracks;
		this.loader = loader;
		this.results = results;
	}
	
	public final void run() {
		
		try{
			for(int i = 0; i < tracks.length; i++) {
				if(cancelled) {
					break;
				}
				final DownloadTask task = tracks[i];
				if(task==null){
					continue;
				}
				try{
					task.data = loader.loadBytes(task.size);
					synchronized(results) {
						results.addElement(task);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			tracks  = null;
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
