/**
 * Holds one GPS session: the receiver, the live and last-dispatched fixes, the NMEA byte buffer
 * and the satellite table.
 */
final class GpsState
{
    GpsFix current = new GpsFix();
    GpsFix pending = new GpsFix();
    LocationSource receiver = null;

    boolean started = false;
    volatile boolean closing = false;
    byte[] buffer = null;
    int bufferLength = 0;
    int bytesRead = 0;
    boolean satValid = false;
    MapOptions[] satellites = null;
}
