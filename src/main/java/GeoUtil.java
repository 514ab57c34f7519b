/*
 * Static helpers for a map application. They convert longitude/latitude in 1e-5 degree units to
 * and from Mercator plane coordinates, and apply a table-driven polynomial projection. They also
 * provide hand-written atan, exp, ln and pow routines, which the Mercator conversions call
 * alongside Math.sin and Math.cos. Other helpers decode delta-compressed point runs, keep one
 * UTF-8 string per RecordStore, outline triangles, and build and probe a file-system cache
 * directory tree. The static methods share no state. Storage and file failures surface as Utils
 * messages, GameApp.hookResume or GameApp.hookStop, and boolean or null results, not as thrown
 * exceptions.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class GeoUtil {
    /**
     * Tile coordinates copied from the constructor arguments; none of the static methods read
     * them.
     */
    int tileX, tileY;

    GeoUtil(GameApp app, int tx, int ty, int rate) {
        tileX = tx;
        tileY = ty;
    }

    /*
     * #////////////// 地球形态算法 ////////////#
     */

    // 将经纬度(100000单位)转换为墨卡托投影坐标
    // 公式： y＝ln[(1＋sin Q)/cos Q]，其中Q为纬度
    public static IntPoint geoToMercator(int x, int y) {
        IntPoint pixelLonLat = new IntPoint(0, 0);
        // Both angles are first turned into radians and both outputs are then scaled by the same
        // factor; the latitude goes through ln((1+sin)/cos), computed by this class's log, which
        // the method relies on instead of Math.log.
        double myLongitude = x * Math.PI / 180.0 / 100000.0,
               myLatitude = y * Math.PI / 180.0 / 100000.0,
               myX = myLongitude * 5.729577951308233E06,
               myY = log((1 + Math.sin(myLatitude)) / Math.cos(myLatitude))
                       * 5.729577951308233E06;
        pixelLonLat.x = (int) (myX + 0.5);
        pixelLonLat.y = (int) (myY + 0.5);
        return pixelLonLat;
    }

    // 将墨卡托投影坐标转换为经纬度(100000单位)
    public static IntPoint mercatorToGeo(int x, int y) {
        // 超出范围的参数先截取到范围内
        if (x < -18000000)
            x = -18000000;
        else if (x > 18000000)
            x = 18000000;
        if (y < -18000000)
            y = -18000000;
        else if (y > 18000000)
            y = 18000000;
        IntPoint pixelLonLat = new IntPoint(0, 0);
        // x only needs converting from plane units back to 1e-5 degrees, while y goes through the
        // inverse Mercator relation φ = 2·atan(e^y) − π/2 (written below as 2·(atan − π/4)), using
        // this class's atan and exp, before the same scaling.
        double myX = x * 1.7453292519943294e-07, myY = y * 1.7453292519943294e-07; // 原始坐标系下的经纬参数
        myX = myX * 180.0 / Math.PI * 100000.0;
        // 反算比较麻烦，直接公式
        myY = 2 * (atan(exp(myY)) - Math.PI / 4);
        myY = myY * 180.0 / Math.PI * 100000.0;
        pixelLonLat.x = (int) (myX + 0.5);
        pixelLonLat.y = (int) (myY + 0.5); // rounding 四舍五入取整
        return pixelLonLat;
    }

    /**
     * Rounds half away from zero: 2.5 gives 3, −2.5 gives −3 and −2.4 gives −2.
     */
    public static int round(double d) {
        return (d > 0) ? (int) (d + 0.5) : (int) (d - 0.5);
    }

    /**
     * Three reductions bring x into a small range: odd symmetry for negative x, atan(x) = π/2 −
     * atan(1/x) for x > 1, and repeated 30-degree steps counted in ninc; each is undone in reverse
     * order after the rational approximation.
     */
    public static double atan(double x) {
        double a, b;
        int neg = 0, inv = 0, ninc = 0;

        if (x < 0) {
            x = -x;
            neg = 1;
        }
        if (x > 1.0) {
            x = 1.0 / x;
            inv = 1;
        }
        // 大于15度时每次减去30度，缩小参数范围
        while (x > 0.2617993877991494) {
            // When x = tan θ, (√3·x − 1)/(x + √3) equals tan(θ − 30°), which is how each pass
            // lowers the angle.
            a = x * 1.7320508075688772;
            b = (a - 1.0) * (1.0 / (x + 1.7320508075688772));
            x = b;
            ninc++;
        }
        b = x * x;
        // Rational approximation on the reduced range; multiplying by x afterwards makes it pass
        // through 0 and stay odd.
        a = (0.60310579 + 0.55913709 / (1.4087812 + b)) - 0.05160454 * b;
        a *= x;
        while (ninc > 0) {
            a += 0.5235987755982988;
            ninc--;
        }
        if (inv == 1)
            a = Math.PI / 2 - a;
        if (neg == 1)
            a = -a;
        return a;
    }

    /**
     * Quadrant-aware angle in (−π, π]: for x < 0 the atan of the positive ratio is taken from π,
     * so y = −1, x = −1 gives −(π − π/4) = −3π/4 and y = 1, x = −1 gives 3π/4; on the y axis it
     * returns ±π/2, and (0, 0) yields 0.
     */
    public static double atan2(double y, double x) {
        if (y == 0.0 && x == 0.0)
            return 0.0;
        if (x > 0.0)
            return atan(y / x);
        if (x < 0.0) {
            if (y < 0.0)
                return -(Math.PI - atan(y / x));
            else
                return Math.PI - atan(-y / x);
        }

        if (y < 0.0)
            return -Math.PI / 2;
        else
            return Math.PI / 2;
    }

    /**
     * Sums the Taylor series 1 + x + x²/2! + … up to the x^48/48! term on |x|, and for negative
     * input returns the reciprocal so every summed term is positive; x = 1 gives about
     * 2.718281828.
     */
    public static double exp(double x) {
        boolean xneg;
        double a, b;
        long n;

        if (x == 0.0)
            return 1.0;
        xneg = (x < 0.0);
        if (xneg)
            x = -x;
        a = x;
        b = 1.0;
        for (n = 2L; n < 50L; n++) {
            b += a;
            a = a * x / n;
        }
        if (xneg)
            b = 1.0 / b;
        return b;
    }

    /**
     * Natural log meant for 0 < x ≤ 1, the only range log passes in: x is doubled until it exceeds
     * 1 and then halved once, leaving it in (0.5, 1] with n factors of 2 to remove; the series
     * 2·(y + y³/3 + … + y^49/49) with y = (x−1)/(x+1) gives its log, and ln 2 is subtracted n
     * times.
     */
    public static double ln(double x) {
        double y, a, b;
        int n, i;
        // !(x > 0) also catches NaN, which therefore returns NaN.
        if (!(x > 0))
            return Double.NaN;

        a = 0.0;
        n = 0;
        while (x > 0.0 && x <= 1.0) {
            x *= 2;
            n++;
        }
        // Example: x = 0.25 doubles to 0.5, 1.0, 2.0 with n = 3; halving gives x = 1.0 and n = 2,
        // the series yields 0, and the result is −2·ln 2 ≈ −1.386.
        x /= 2;
        n--;

        // 对于不大于1的输入，此处 0.5 < x <= 1.0
        y = (x - 1.0) / (x + 1.0);
        b = y * y;
        x = y;
        for (i = 1; i < 50; i += 2) {
            a += y / i;
            y *= b;
        }
        a *= 2.0;

        while (n > 0) {
            a += -0.6931471805599453; // 每次减去ln2
            n--;
        }
        return a;
    }

    /**
     * Counts how many ceiling halvings (odd n becomes n/2 rounded up) bring n down to 1, which
     * equals ceil(log2 n): 5 → 3 → 2 → 1 gives 3, 8 gives 3, 1 gives 0; zero or negative n returns
     * 0 without looping.
     */
    public static int collat(int n) {
        int i;
        i = 0;
        while (n > 0) {
            if (n == 1)
                return i;
            if ((n & 1) == 1) {
                n = (n >> 1) + 1;
            } else
                n = n >> 1;
            i++;
        }
        return i;
    }

    /**
     * Natural log for any positive x: values above 1 are inverted and negated, ln(x) = −ln(1/x),
     * so ln only ever receives (0, 1); non-positive input and NaN give NaN, and 1 gives exactly 0.
     */
    public static double log(double x) {
        if (!(x > 0.0))
            return Double.NaN;
        if (x == 1.0)
            return 0.0;
        if (x > 1.0) {
            x = 1.0 / x;
            return -ln(x);
        }
        return ln(x);
    }

    /**
     * Returns 10 raised to y: 0 and 1 are answered directly, a non-integer y goes through exp(y·ln
     * 10), and an integer y multiplies 10 together |y| times, taking the reciprocal when y is
     * negative, so y = −2 gives 0.01.
     */
    public static double pow(double x, double y) {
        long k;
        boolean yneg, flag;
        double ak;

        if (y == 0.0)
            return 1.0;
        if (y == 1.0)
            return 10.0;
        k = (long) Math.floor(y);
        flag = (y == k);
        if (flag == false)
            return exp(y * log(10.0));

        flag = (y < 0);
        k = k > 0 ? k : -k;
        ak = 10.0;
        for (long n = 1; n < k; n++)
            ak *= 10.0;
        return flag == true ? 1.0 / ak : ak;
    }

    /*
     * #/////////////////////////////////////////////////////////////# 共用基本功能函数
     */

    public static boolean readPoints(DataInputStream dis, int[] ti, int i,
            int step, int count) {
        // Decodes count values into ti, starting at index i and placed step apart; the first value
        // is a full int and each later one is a delta added to the previously decoded element.
        // Returns true for count ≤ 0 without reading, and false after printing the stack trace on
        // an unknown width, an early stream end or an index past the end of ti.
        try {
            if (count > 0) {
                ti[i] = dis.readInt();
                int j = 1;
                while (j < count) {
                    // Control byte: the low 6 bits give the run length and the top 2 bits the
                    // width (0 byte, 1 short, 2 int). Example with i = 0 and step = 2: int 100,
                    // then byte 0x02 followed by bytes 5 and −3, gives ti[0] = 100, ti[2] = 105
                    // and ti[4] = 102.
                    int dr = dis.readUnsignedByte();
                    int num = dr & 0x3F; // 00111111,低6位为计数值
                    int type = (dr >> 6) & 3; // 11000000,记录值的类型
                    if (type == 2) { // bit0-5计数值，
                        // bit 6-7为值的类型
                        for (int k = 0; k < num; k++) {
                            ti[i + step] = dis.readInt() + ti[i];
                            i += step;
                        }
                    } else if (type == 1) {
                        for (int k = 0; k < num; k++) {
                            ti[i + step] = dis.readShort() + ti[i];
                            i += step;
                        }
                    } else if (type == 0) {
                        for (int k = 0; k < num; k++) {
                            ti[i + step] = dis.readByte() + ti[i];
                            i += step;
                        }
                    } else
                        throw new Exception("Unknow Points Type !");
                    // j counts decoded values including the first; a run can carry j past count,
                    // but the whole run has already been written, so ti must have room for it.
                    j += num;
                } // while 子句结束
                return true;
            } // if 子句结束
            return true;
        } catch (Exception ie) {
            ie.printStackTrace();
            return false;
        }
    }

    /*
     * 从RMS中读取记录（返回最后一条）
     */

    public static String readRecord(String rmsName) {
        // Returns the record the enumeration yields last, decoded as UTF-8, or null when the store
        // is empty; the store is created if absent. writeRecord leaves a single record, so this
        // normally reads back that string.
        String line = null;
        try {
            RecordStore recordStore = RecordStore.openRecordStore(rmsName, true);
            RecordEnumeration e = recordStore.enumerateRecords(null, null,
                    false);
            while (e.hasNextElement()) {
                line = new String(e.nextRecord(), "UTF-8");
            }
            recordStore.closeRecordStore();
        } catch (Exception ee) {
            // On any failure the application is resumed, and whatever was decoded so far, possibly
            // null, is returned.
            GameApp.hookResume();
            return line;
        }
        return line;
    }

    /**
     * Stores wrString as UTF-8 and returns true. Any failure, including a null string, returns
     * false after GameApp.hookResume, and a full store also shows a message.
     */
    public static boolean writeRecord(String rmsName, String wrString) {
        try {
            byte line[] = wrString.getBytes("UTF-8");
            RecordStore recordStore = RecordStore.openRecordStore(rmsName, true);
            try {
                // The first record is overwritten and the rest deleted, leaving exactly one record;
                // a store too full for the new one keeps the old.
                RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
                if (e.hasNextElement()) {
                    recordStore.setRecord(e.nextRecordId(), line, 0, line.length);
                    while (e.hasNextElement()) {
                        recordStore.deleteRecord(e.nextRecordId());
                    }
                } else {
                    recordStore.addRecord(line, 0, line.length);
                }
            } catch (Exception ae) {
                // The store is closed before rethrowing, so the outer catches can sort the failure
                // without leaving the store open.
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ce) {
                }
                throw ae;
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException rsfe) {
            Utils.showMessage("RMS存储已满");
            GameApp.hookResume();
            return false;
        } catch (Exception e) {
            GameApp.hookResume();
            return false;
        }
        return true;
    }

    /**
     * Outlines the triangle by joining the three vertices in order in the current Graphics colour;
     * the interior is not filled.
     */
    public static void drawTriangle(Graphics g, int x0, int y0, int x1, int y1,
            int x2, int y2) {
        g.drawLine(x0, y0, x1, y1);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x0, y0);
    }

    // 分段多项式坐标转换，按纬度阈值选取系数
    public static double[] computeGaussCoords(double ptLon,
    double ptLat,
    int ellipsoid) {
        // A sign flag is 0 for a negative input; the formulas work on absolute values and the
        // signs are restored at the end, making the mapping symmetric about both axes.
        int sgnLong = 1, sgnLat = 1;
        double A0, A1;
        double[] threshold;
        double[] coords = new double[2];
        if (ptLon < 0.0) {
            ptLon *= -1.0;
            sgnLong = 0;
        }
        if (ptLat < 0.0) {
            ptLat *= -1.0;
            sgnLat = 0;
        }
        ProjectionCoeffs[] coeffs;
        // ellipsoid 1 selects the primary threshold and coefficient tables; any other value
        // selects the alternative pair.
        if (ellipsoid == 1) {
            threshold = ProjectionCoeffs.thresholds;
            coeffs = ProjectionCoeffs.coeffs;
        } else {
            threshold = ProjectionCoeffs.altThresholds;
            coeffs = ProjectionCoeffs.altCoeffs;
        }

        int escala = 0;
        ProjectionCoeffs c = coeffs[0];
        // The threshold list must end with −1.0. The first entry that the latitude exceeds picks
        // the coefficient set at that index; if none is exceeded before the sentinel, coeffs[0]
        // stays. With thresholds {40, 20, −1}, latitude 30 picks coeffs[1] and 10 keeps coeffs[0].
        while (threshold[escala] != -1.0) {
            if (ptLat > threshold[escala]) {
                c = coeffs[escala];
                break;
            }
            escala++;
        }
        // x
        A0 = c.originX + c.scaleX * ptLon;
        // y
        ptLat /= c.divisor;
        // x is linear in longitude, while y is a sixth-degree polynomial in the latitude after
        // division by the set's divisor.
        A1 = c.originY + c.coef1 * ptLat + c.coef2 * ptLat * ptLat + c.coef3
                * ptLat * ptLat * ptLat + c.coef4 * ptLat * ptLat * ptLat
                * ptLat + c.coef5 * ptLat * ptLat * ptLat * ptLat * ptLat
                + c.coef6 * ptLat * ptLat * ptLat * ptLat * ptLat * ptLat;
        // 恢复经纬度的符号
        if (sgnLong == 0)
            A0 *= -1.0;
        if (sgnLat == 0)
            A1 *= -1.0;
        coords[0] = A0;
        coords[1] = A1;
        return coords;
    }

    public static String getEdition() {
        if (true) { // 当前固定为户外版
            return "户外版";
        } else if (GameApp.isBlackBerry()) { // 黑莓版
            return "黑莓版";
        } else if (GameApp.isAndroid()) { // 安卓版
            return "安卓版";
        } else {
            return "file";
        }
    }

    /**
     * 设置缓存目录
     */
    public static boolean prepareCacheDir(String cacheDir) {
        // A trailing slash is added so subfolder names can be appended; the directory is
        // registered with GameApp only when creation and the read-write probe succeed.
        cacheDir = cacheDir.trim();
        if (!cacheDir.endsWith("/")) {
            cacheDir = cacheDir + "/";
        }
        if (createCacheDirs(cacheDir)) {
            GameApp.setImageCacheDir(cacheDir);
            return true;
        } else {
            return false;
        }
    }

    public static boolean createCacheDirs(String cacheDir) {
        FileConnection dejfile = null;
        try {
            // Normalised again here, so the method also works when called directly without
            // prepareCacheDir.
            cacheDir = cacheDir.trim();
            if (!cacheDir.endsWith("/")) {
                cacheDir = cacheDir + "/";
            }
            dejfile = (FileConnection) Connector
                    .open("file:///" + cacheDir, Connector.READ_WRITE);
            if (!dejfile.isDirectory()) {
                dejfile.mkdir();
            }
            dejfile.close();
            dejfile = (FileConnection) Connector.open("file:///" + cacheDir
                    + "MAP/", Connector.READ_WRITE);
            if (!dejfile.isDirectory()) {
                dejfile.mkdir();
            }
            dejfile.close();
            dejfile = (FileConnection) Connector.open("file:///" + cacheDir
                    + "SOGOU/", Connector.READ_WRITE);
            if (!dejfile.isDirectory()) {
                dejfile.mkdir();
            }
            dejfile.close();
            dejfile = (FileConnection) Connector.open("file:///" + cacheDir
                    + "GOOGLE/", Connector.READ_WRITE);
            if (!dejfile.isDirectory()) {
                dejfile.mkdir();
            }
            dejfile.close();

            dejfile = (FileConnection) Connector.open("file:///" + cacheDir
                    + "CONTOUR/", Connector.READ_WRITE);
            if (!dejfile.isDirectory()) {
                dejfile.mkdir();
            }
            dejfile.close();
            dejfile = (FileConnection) Connector.open("file:///" + cacheDir
                    + "SATELLITE/", Connector.READ_WRITE);
            if (!dejfile.isDirectory()) {
                dejfile.mkdir();
            }
            dejfile.close();
            dejfile = (FileConnection) Connector.open("file:///" + cacheDir
                    + "TERRAIN/", Connector.READ_WRITE);
            if (!dejfile.isDirectory()) {
                dejfile.mkdir();
            }
            dejfile.close();
            dejfile = (FileConnection) Connector.open("file:///" + cacheDir
                    + "oursmap/", Connector.READ_WRITE);
            if (!dejfile.isDirectory()) {
                dejfile.mkdir();
            }
            dejfile.close();
            dejfile = (FileConnection) Connector.open("file:///" + cacheDir
                    + "tracks/", Connector.READ_WRITE);
            if (!dejfile.isDirectory()) {
                dejfile.mkdir();
            }
            dejfile.close();
            DataOutputStream do1 = null;
            DataInputStream di1 = null;
            try {
                // Probe: any old test.txt is replaced, the bytes of "test" are written and closed,
                // then read back using the file size and compared.
                dejfile = (FileConnection) Connector.open("file:///" + cacheDir
                        + "test.txt", Connector.READ_WRITE);
                if (dejfile.exists()) {
                    dejfile.delete();
                }
                dejfile.create();
                do1 = dejfile.openDataOutputStream();
                byte[] wrByte = "test".getBytes("UTF-8");
                do1.write(wrByte, 0, wrByte.length);
                do1.flush();
                do1.close();
                di1 = dejfile.openDataInputStream();
                wrByte = new byte[(int) dejfile.fileSize()];
                di1.read(wrByte);
                String line = new String(wrByte, "UTF-8");
                // A mismatch stops the application via hookStop, but the probe file is still
                // deleted and false is returned.
                if (!line.equals("test")) {
                    Utils.showMessageTimed("缓存目录测试错误,读写检查失败", 4000);
                    GameApp.hookStop();
                }
                di1.close();
                dejfile.delete();
                dejfile.close();
                return line.equals("test");
            } catch (Exception de1) {
                try {
                    if (di1 != null)
                        di1.close();
                } catch (Exception ce) {
                }
                try {
                    if (do1 != null)
                        do1.close();
                } catch (Exception ce) {
                }
                try {
                    dejfile.close();
                } catch (Exception ce) {
                }
                // A probe exception closes whichever streams were opened and stops the
                // application, whereas a failure while creating directories, caught below, resumes
                // it instead.
                String error = "缓存目录测试错误(0)：" + de1.toString();
                Utils.showMessageTimed(error, 4000);
                GameApp.hookStop();
                return false;
            }
        } catch (Exception de) {
            try {
                if (dejfile != null)
                    dejfile.close();
            } catch (Exception ce) {
            }
            Utils.showMessageTimed("缓存目录错误(1)：" + de.getMessage(), 4000);
            GameApp.hookResume();
            return false;
        }
    }
}
