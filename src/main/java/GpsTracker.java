/*
 * Location source that estimates position from the serving cell instead of a byte stream: read
 * returns 0 and isReady returns true. tick reads the cell id and area code the platform offers,
 * and when they change to a usable pair it sends them to ServerApi and waits. onResult stores the
 * returned coordinates and the time of day and, if setOutput gave a GpsFix, copies them into it
 * through fillState. Speed, course, altitude and hdop are reported as 0.
 */
import java.util.Calendar;
import java.util.Date;

public class GpsTracker implements Ticker, ResponseListener, LocationSource {

    /**
     * Reused for every fix; the constructor applies GameApp.timeZone when one is set, so timeOfDay is
     * in that zone.
     */
    private Calendar calendar = Calendar.getInstance();

    private long fixTime = 0;           // 位置时间戳
    /**
     * Packed hour<<16 | minute<<8 | second, the layout GpsInfoScreen unpacks.
     */
    private int timeOfDay = 0;
    /**
     * Set by the first answer with status 0 and never cleared in this class.
     */
    private boolean fixed = false;
    private float speed = 0;
    private float bearing = 0;
    private double altitude = 0;
    private double latitude = 0;
    private double longitude = 0;
    private float precision = 0;

    /**
     * Last cell pair seen, kept even when unusable so the same pair is not rechecked; fillState
     * copies it to extraX and extraY.
     */
    private int cellId = 0;
    private int locationAreaCode = 0;
    private long lastCellPoll = 0;
    /**
     * True while no cell request is out; tick reads and sends nothing while it is false.
     */
    private boolean cellFixPending = true;

    private GpsFix output = null;

    /**
     * Static, so one platform reader is shared by every tracker once it loads.
     */
    private static TimeSource cellInfoSource = null;
    /**
     * Guards start and stop against repeated calls.
     */
    private boolean running = false;

    public GpsTracker() {
        if (GameApp.timeZone != null) calendar.setTimeZone(GameApp.timeZone);
    }

    public final int getType() {
        return 1;
    }

    public final void register() {
        GameApp.registerUpdatableLater(this);
    }

    public final int getPriority() {
        return Integer.MAX_VALUE;
    }

    public final void setOutput(GpsFix output) {
        this.output = output;
    }

    public final boolean hasFix() {
        return fixed;
    }

    // Cell id in the low 32 bits, location area code in the high 32 bits.
    public static long readCellInfo() {
        int cid = 0, lac = 0;
        if (GameApp.isBlackBerry()) {
            if (cellInfoSource == null) {
                try {
                    // The platform reader is found by class name and created once; a failed load
                    // is printed and left null, so it is tried again on the next call and the pair
                    // stays 0.
                    Class srcCls = Class.forName("BlackBerryCellInfo");
                    if (srcCls != null) cellInfoSource = (TimeSource) srcCls.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (cellInfoSource != null) {
                long value = cellInfoSource.getTime();
                cid = (int) value;
                lac = (int) (value >> 32);
            }
        } else if (GameApp.isAndroid()) {
            if (cellInfoSource == null) {
                try {
                    Class srcCls = Class.forName("engine.platform.implement.GSMLocationImp");
                    if (srcCls != null) cellInfoSource = (TimeSource) srcCls.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (cellInfoSource != null) {
                long value = cellInfoSource.getTime();
                cid = (int) value;
                lac = (int) (value >> 32);
            }
        } else {
            // System properties under which the various handset vendors expose the cell data
            String key = null;
            String str = null;
            String[] keys;
            int i;

            keys = new String[]{"CELLID", "com.sonyericsson.net.cellid", "Cell-ID", "CellID", "phone.cid", "com.nokia.mid.cellid",
                    "phone.cid", "com.samsung.cellid", "device.cellid", "com.siemens.cellid", "cid"};
            // Takes the first property that is set and is neither the text "null" nor empty.
            for (i = 0; i < keys.length; i++) {
                if ((str = System.getProperty(keys[i])) != null &&
                        !str.equals("null") && !str.equals("")) {
                    key = keys[i];
                    break;
                }
            }
            if (key != null) {
                // This key gives hex, e.g. 1A2B parses to 6699; the other keys are decimal, and a
                // value that is not a number makes parseInt throw out of this method.
                if (key.equals("com.sonyericsson.net.cellid")) cid = Integer.parseInt(str, 16);
                else cid = Integer.parseInt(str);
            }
            key = null;
            keys = new String[]{"LAC", "com.sonyericsson.net.lac", "phone.lac", "com.nokia.mid.lac", "LocAreaCode"};
            for (i = 0; i < keys.length; i++) {
                if ((str = System.getProperty(keys[i])) != null &&
                        !str.equals("null") && !str.equals("")) {
                    key = keys[i];
                    break;
                }
            }
            if (key != null) {
                if (key.equals("com.sonyericsson.net.lac")) lac = Integer.parseInt(str, 16);
                else lac = Integer.parseInt(str);
            }
        }
        long out = ((long) lac << 32) | cid;
        return out;
    }

    public final void onResult(Request request) {
        // Reset before anything else, so tick may ask again whatever the answer was.
        cellFixPending = true;
        if (request.sent) {
            JsonItem data = request.getParsedResponse();
            if (data.getIntAt(0) == 0) {
                // Response values are degrees times 100000, longitude first, e.g. 11639770 becomes 116.3977.
                longitude = data.getDoubleAt(1) / 100000f;
                latitude = data.getDoubleAt(2) / 100000f;
                fixed = true;
                fixTime = GameApp.startMillis;
                if (output != null) output.valid = true;
                Date date = new Date();
                calendar.setTime(date);
                // E.g. 13:05:09 packs to 0x0D0509.
                timeOfDay = (calendar.get(Calendar.HOUR_OF_DAY) << 16) + (calendar.get(Calendar.MINUTE) << 8) + calendar.get(Calendar.SECOND);
                if (output != null) fillState(output);
            }
        }
    }

    public final GpsFix fillState(GpsFix state) {
        // Returns null until a fix exists, leaving state untouched.
        if (fixed) {
            state.valid = true;
            state.timestamp = fixTime;
            state.timeOfDay = timeOfDay;
            state.speed = 0;
            state.course = 0;
            state.longitude = longitude;
            state.latitude = latitude;
            state.altitude = 0;
            state.hdop = 0;
            // Carries the cell pair current at copy time, which may be newer than the pair the
            // position came from.
            state.extraX = cellId;
            state.extraY = locationAreaCode;
            return state;
        }
        return null;
    }

    public final boolean isReady() {
        return true;
    }

    public final boolean open() {
        GameApp.registerUpdatable(this);
        return true;
    }

    public final synchronized int read(byte[] buf, int offset, int len) {
        return 0;
    }

    public final void tick() {
        // Polls at most once every 10000 ms of GameApp.startMillis. lastCellPoll advances even when
        // nothing was read or sent.
        if (GameApp.startMillis - lastCellPoll > 10000) {
            long cellInfo;
            // Skipped while a request is out; a 0 result, meaning nothing was found, also skips.
            if (cellFixPending && (cellInfo = readCellInfo()) != 0) {
                int cid = (int) cellInfo;
                int lac = (int) (cellInfo >> 32);
                if (cid != cellId || lac != locationAreaCode) {
                    cellId = cid;
                    locationAreaCode = lac;
                    // 0 and -1 in either part count as unknown and send nothing.
                    if (cellId != -1 && cellId != 0 && locationAreaCode != 0 && locationAreaCode != -1) {
                        ServerApi.requestCellInfo(0, cellId, locationAreaCode, this);
                        cellFixPending = false;
                    }
                }
            }
            lastCellPoll = GameApp.startMillis;
        }
    }

    public final void start() {
        if (running) return;
        GameApp.registerUpdatableLater(this);
        running = true;
    }

    public final void stop() {
        if (!running) return;
        open();
        running = false;
    }

    public final boolean isRunning() {
        return running;
    }

}
