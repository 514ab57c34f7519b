/*
 * Drives a single update thread. run calls tick until GameApp.exiting is set. Each pass runs the
 * tasks posted from other threads, ticks GameApp.updatables, steps the current canvas unless
 * paused, and does periodic housekeeping before it sleeps. post appends a task under the task
 * vector's lock, and postDelayed posts one through a DelayedPostThread after the delay. wake
 * clears the paused flag and notifies the thread object's monitor. The timers add up each pass's
 * length to request GC every 30 s and reset the sound settings every 10 s.
 */
import java.util.Vector;

public final class MainLoop
implements Runnable {
    /**
     * volatile, so the reference written by start is seen by wake when wake is called on another
     * thread.
     */
    private volatile Thread thread = null;
    /**
     * True until the first pass, which uses it to create GameApp.soundSettings once.
     */
    public boolean running = true;
    /**
     * Set by pause. While it is true, tick skips the canvas resume and pause step.
     */
    private boolean paused = false;
    /**
     * restartDisplay runs only when the timed-out state is first entered; any pass that is not
     * timed out makes it ready again.
     */
    private boolean idle = true;
    private Vector tasks = new Vector();
    /**
     * These timers hold milliseconds added from each pass's length, and each is reset to 0 once
     * its threshold is passed.
     */
    private int tickTimer = 0;
    private int uiTimer = 0;
    private int netTimer = 0;
    /**
     * Start time of the previous pass, used to get each pass's length.
     */
    private long lastTime = System.currentTimeMillis();
    private int frameCount = 0;

    public final void start() {
        this.thread = new Thread((Runnable)this, "" + 0);
        this.thread.start();
    }

    public final void wake() {
        this.paused = false;
        if (this.thread != null) {
            // notifyAll needs the monitor of the object it is called on, hence the synchronized
            // block.
            synchronized (this.thread) {
                this.thread.notifyAll();
            }
        }
        // On BlackBerry, every wake also starts a DelayedLoadThread.
        if (GameApp.isBlackBerry()) {
            new DelayedLoadThread(this).start();
        }
    }

    public final void pause() {
        this.paused = true;
    }

    /**
     * Can be called from other threads, because it takes the same lock that tick holds while it
     * drains the tasks.
     */
    public final void post(Runnable r) {
        Vector vector = this.tasks;
        synchronized (vector) {
            this.tasks.addElement(r);
        }
    }

    public final void postDelayed(Runnable r, int millis) {
        new DelayedPostThread(this, millis, r).start();
    }

    private boolean tick() {
        Object taskLock;
        GameApp.updateCount++;
        if (GameApp.exiting) {
            return false;
        }
        // The size check outside the lock only skips empty passes; the draining itself happens
        // under the lock.
        if (this.tasks.size() > 0)
        {
            int i;
            taskLock = this.tasks;
            synchronized (taskLock) {
                // Tasks run while the lock is held, so a post from another thread waits until the
                // batch ends. The size is read again each step, so a task posted by a task on this
                // thread runs in the same batch. A task that throws is reported, and the rest
                // still run.
                for (i = 0; i < this.tasks.size(); ++i) {
                    try {
                        ((Runnable)this.tasks.elementAt(i)).run();
                    }
                    catch (Exception e) {
                        GameApp.hookResume();
                    }
                }
                // Empties the vector after the batch, including the tasks added during it.
                this.tasks.removeAllElements();
            }
        }
        try {
            // Marks the start of this pass; LruCache also uses it as its clock.
            GameApp.startMillis = System.currentTimeMillis();
            if (GameApp.isTimedOut()) {
                if (this.idle) {
                    ItemCounter currentPage = GameApp.getCurrentPage();
                    GameApp.restartDisplay();
                }
                this.idle = false;
            } else {
                this.idle = true;
            }
            if (GameApp.updatables != null) {
                Section section = GameApp.updatables;
                try {
                    GameApp.startMillis = System.currentTimeMillis();
                    // drop the entries queued for removal before ticking the rest
                    synchronized (section) {
                        // subItems lists entries to take out of items. It is applied, then set to
                        // null under the section's lock, so each list is applied once.
                        if (section.subItems != null) {
                            for (int j = 0; j < section.subItems.size(); ++j) {
                                section.items.removeElement(section.subItems.elementAt(j));
                            }
                            section.subItems.removeAllElements();
                            section.subItems = null;
                        }
                    }
                    // Ticking happens outside the lock. A Ticker that throws is reported, and the
                    // ones after it still tick.
                    for (int j = 0; j < section.items.size(); ++j) {
                        Ticker t = (Ticker)section.items.elementAt(j);
                        try {
                            t.tick();
                        }
                        catch (Exception e) {
                            GameApp.hookResume();
                            String id = "UpdateThread " + t.getClass().getName() + " " + e.getMessage();
                            GameApp.hookStop();
                        }
                    }
                }
                catch (Exception e) {
                    GameApp.hookResume();
                }
            }
            if (this.running) {
                GameApp.soundSettings = null;
                GameApp.soundSettings = PlatformFactory.getInstance();
                PlatformControl pc = GameApp.soundSettings;
                this.running = false;
            }
            if (!this.paused) {
                GameApp.getInstance();
                Navigator nav = GameApp.getCanvasManager();
                nav.resumeCurrent();
                nav.pauseCurrent();
            }
            // Adding the long diff to an int field compiles because compound assignment casts the
            // result back to int.
            long diff = GameApp.startMillis - this.lastTime;
            ++this.frameCount;
            this.uiTimer += diff;
            this.tickTimer += diff;
            this.netTimer += diff;
            // Example: at about 40 ms per pass, this threshold is reached after about 750 passes.
            if (this.uiTimer > 30000) {
                this.uiTimer = 0;
                GameApp.requestGc();
            }
            GameApp.collectGarbageIfIdle();
            if (this.tickTimer > 10000) {
                this.tickTimer = 0;
                if (GameApp.soundSettings != null) {
                    GameApp.soundSettings.reset();
                }
            }
            // Aims for a 40 ms pass, with a floor of 20 ms. Example: 15 ms of work leaves a 25 ms
            // sleep; 30 ms of work leaves 10, which is raised to 20.
            int sleepMillis = 40 - (int)(System.currentTimeMillis() - GameApp.startMillis);
            if (sleepMillis < 20) {
                sleepMillis = 20;
            }
            diff = GameApp.elapsedMillis();
            // The short sleep is used when restarted is set, when elapsedMillis is below 5000, or
            // once the main screen exists and is past its first run. Otherwise waitIdle waits
            // longer: up to 1 s below 600000, or 60 s from then on. An empty network gives 800 ms
            // in both cases.
            if (!(GameApp.restarted || diff < 5000L || GameApp.mainScreen != null && !GameApp.mainScreen.firstRun)) {
                if (diff < 600000L) {
                    if (GameApp.getNetwork() == null || !GameApp.getNetwork().isEmpty()) {
                        MainLoop.waitIdle(1000);
                    } else {
                        MainLoop.waitIdle(800);
                    }
                } else if (GameApp.getNetwork() == null || !GameApp.getNetwork().isEmpty()) {
                    MainLoop.waitIdle(60000);
                } else {
                    MainLoop.waitIdle(800);
                }
            } else {
                // The restart flag is cleared here. While it is set, waitIdle also returns early.
                GameApp.restarted = false;
                Thread.sleep(sleepMillis);
            }
            // Each pass's length is measured from start to start, so it includes the sleep and the
            // timers count wall time.
            this.lastTime = GameApp.startMillis;
            return true;
        }
        catch (Exception e) {
            GameApp.hookResume();
            return true;
        }
    }

    /**
     * Sleeps 20 ms, then checks every 200 ms and returns on restart, on exit, once maxWait ms have
     * passed, or when the network is available and the media player has pending work. Example:
     * with maxWait 1000 it returns after about 1000 ms unless one of the other checks fires first.
     */
    private static void waitIdle(int maxWait) {
        try {
            long start = System.currentTimeMillis();
            Thread.sleep(20);
            while (!GameApp.restarted) {
                if (GameApp.exiting) {
                    return;
                }
                if (System.currentTimeMillis() - start >= (long)maxWait) {
                    return;
                }
                if (GameApp.isNetworkAvailable() && GameApp.getMediaPlayer() != null && GameApp.getMediaPlayer().hasPending()) {
                    return;
                }
                Thread.sleep(200);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void run() {
        // Paired with removeThread at the end, which runs however the loop ends.
        GameApp.addThread();
        if (!GameApp.isAndroid()) {
            GameApp.initFonts();
        }
        try {
            Thread.sleep(1000);
            while (true) {
                // On exit, shutdown runs, then a 2 s sleep, and the loop ends.
                if (GameApp.exiting) {
                    GameApp.shutdown();
                    Thread.sleep(2000);
                    break;
                }
                this.tick();
            }
        }
        catch (Exception e) {
            GameApp.hookResume();
        }
        catch (Throwable t) {
            // An Error, not an Exception, lands here. After a gc, a new thread runs this same
            // object, and this thread removes itself and ends.
            GameApp.hookResume();
            t.printStackTrace();
            System.gc();
            new Thread((Runnable)this, "" + 0).start();
        }
        GameApp.removeThread();
    }
}
