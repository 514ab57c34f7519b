/*
 * Background thread that polls ImageCacheUtil.ensureStarted once a second, up to 60 tries. It then
 * marks the owner loaded and creates the target Page through its no-argument constructor.
 */
package unnamed;

public final class ScreenLoader extends Thread {
	public StartupScreen owner = null;
	public Class screenClass = null;
	public ScreenLoader(Class screenClass,StartupScreen owner) {
		super();
		this.screenClass = screenClass;
		this.owner = owner;
	}
	public final void run() {
		try {
			int retries = 0;
			while(!ImageCacheUtil.ensureStarted() && retries < 60) {
				retries ++;
				sleep(1000);
			}
			// loaded is set before screen is created, so the owner can see loaded true while
			// screen is still null.
			owner.loaded = true;
			owner.screen = (Page)screenClass.newInstance();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

}
