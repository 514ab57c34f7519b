import java.util.Vector;

/**
 * Control calls for a tile download queue whose entries are keyed by long ids.
 */
public interface TaskQueueListener {
    void remove(long key);

    void submit(Vector queue);

    void cancel(long key);

    void start();

    void stop();

    void dispose();
}
