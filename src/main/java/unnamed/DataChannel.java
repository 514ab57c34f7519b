/*
 * Byte-reading channel with connection and readiness checks, a GpsFix listener, close.
 */
package unnamed;

public interface DataChannel {
    boolean isConnected();

    int read(byte[] data, int offset, int length);

    boolean isReady();

    void setListener(GpsFix listener);

    void close();
}
