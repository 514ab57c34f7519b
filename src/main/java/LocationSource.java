/**
 * Calls a location provider answers, from setup and start/stop to byte reads and copying its fix
 * into a GpsFix.
 */
public interface LocationSource {

    int getType();

    boolean open();

    int read(byte[] data, int offset, int length);

    GpsFix fillState(GpsFix outState);

    boolean isReady();

    void setOutput(GpsFix outState);

    boolean hasFix();

    int getPriority();

    void register();

    void start();

    void stop();

    boolean isRunning();

}
