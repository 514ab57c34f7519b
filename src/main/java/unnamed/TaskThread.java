/*
 * Runs a background loop that calls refresh on every registered Refreshable in turn, pass after
 * pass, until shutdown sets the stop flag. Removal is deferred: removeTask queues a task under the
 * object's lock, and each pass first drops the queued tasks. A task removed during a pass
 * therefore still finishes that pass.
 */
package unnamed;

import java.util.Vector;

/**
 * 任务执行线程，用来刷新数据。
 */
public final class TaskThread extends Thread {
    public Vector tasks = new Vector();
    /**
     * Created on first use by removeTask and set back to null once applied, so null means nothing
     * is pending.
     */
    public Vector removedTasks = null;
    public boolean stopped = false;

    /**
     * 执行任务
     */
    public void runTasks() {
        try {
            applyRemovals();

            // An exception from one task ends the pass, and the next pass starts again from the
            // first task.
            for (int i = 0; i < tasks.size(); i++) {
                Refreshable task = (Refreshable) tasks.elementAt(i);

                task.refresh();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 执行
     */
    public void run() {
        // The flag is checked only between passes, so shutdown takes effect after the current
        // pass. Passes follow each other with no pause.
        while (!stopped) {
            runTasks();
        }
    }

    /**
     * 停止
     */
    public void shutdown() {
        stopped = true;
    }

    private synchronized void applyRemovals() {
        if (removedTasks != null) {
            for (int i = 0; i < removedTasks.size(); i++) {
                tasks.removeElement(removedTasks.elementAt(i));
            }
            removedTasks.removeAllElements();
            removedTasks = null;
        }
    }

    /**
     * 添加任务
     */
    public void addTask(final Refreshable t) {
        tasks.addElement(t);
    }

    /**
     * 标记要删除的任务
     * @param task
     *            要删除的任务
     */
    public synchronized void removeTask(final Refreshable task) {
        if (removedTasks == null) {
            removedTasks = new Vector();
        }
        removedTasks.addElement(task);
    }
}
