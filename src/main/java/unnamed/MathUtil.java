/*
 * Math helpers built from arithmetic plus Math.floor, abs and sqrt: rounding, atan with asin and
 * atan2 on top of it, a series exp, ln through a rescaled series, an integer log2 and pow. For
 * non-integer exponents of a positive base, pow combines exp and ln.
 */
package unnamed;

// 工具类，包含一些公用的数学方法
public final class MathUtil
{
    /**
     * Exact halves round down, so 2.5 gives 2 and -2.5 gives -3, while 2.6 gives 3.
     */
    public static int round(double a)
    {
        if (Math.abs(a - Math.floor(a)) <= .5d)
        {
            return (int) Math.floor(a);
        }
        else
        {
            return (int) Math.floor(a) + 1;
        }
    }

    /**
     * 反正弦 [-pi/2, pi/2]
     * 
     */
    public static double asin(double x)
    {
        if (x < -1 || x > 1)
            return Double.NaN;
        if (x == -1)
            return -Math.PI / 2;
        if (x == 1)
            return Math.PI / 2;
        // The ends at ±1 are returned directly because x/sqrt(1-x*x) would divide by zero there.
        return atan(x / Math.sqrt(1 - x * x));
    }

    /**
     * 反正切
     */
    public static double atan(double x)
    {
        boolean sign = false, rev = false;
        int r = 0;
        // 取绝对值并设置正负标注
        if (x < 0)
        {
            x = -x;
            sign = true;
        }
        // 如果绝对值大于1则采用 atan(x)+atan(1/x)=pi/2
        if (x > 1)
        {
            x = 1 / x;
            rev = true;
        }
        // 反复使用 tan(a - pi/6) = (sqrt(3)*tan(a) - 1) / (tan(a) + sqrt(3))
        // 把角度缩小到 pi/12 以下
        while (x > 0.2617993877991494d) /* Pi / 12 */
        {
            // Each pass subtracts pi/6 from the angle, and r counts the passes. For example x = 1
            // becomes about 0.268 and then about -0.268, so r = 2, and the final sum is about
            // -pi/12 + 2*pi/6 = pi/4.
            x = (x * 1.7320508075688772d - 1.0d) *
                    (1.0d / (x + 1.7320508075688772d));
            r++;
        }
        // 主区域逼近
        double xx = x * x;
        x *= 0.55913709d / (xx + 1.4087812d) + 0.60310579d - xx * 0.05160454d;
        // 还原出实际值
        while (r > 0)
        {
            x += 0.5235987755982988d; /* Pi / 6 */
            r--;
        }
        // 还原范围
        if (rev)
        {
            x = Math.PI / 2 - x;
        }
        // 还原符号
        if (sign)
        {
            x = -x;
        }
        return x;
    }

    /**
     * 计算二维坐标的逆正切
     */
    public static double atan2(double y, double x)
    {
        // Both zero returns 0. For x < 0 the result is shifted by pi into the left half-plane, and
        // x = 0 gives ±pi/2 according to the sign of y.
        if (y == 0.0 && x == 0.0)
        {
            return 0.0;
        }
        if (x > 0.0)
        {
            return atan(y / x);
        }
        if (x < 0.0)
        {
            if (y < 0.0)
            {
                return -(Math.PI - atan(y / x));
            }
            return (Math.PI - atan(-y / x));
        }

        if (y < 0.0)
        {
            return -(Math.PI / 2);
        }
        return Math.PI / 2;
    }

    /**
     * 计算e次幂，可处理负幂
     * 
     */
    public static double exp(double ex)
    {
        if (ex == 0)
            return 1.0;
        double r = 1.0;
        long i = 1;
        boolean neg = false;

        if (ex < 0.0)
        {
            ex = -ex;
            neg = true;
        }

        // Sums the terms ex^k/k! for k = 0 to 48; a negative power takes the reciprocal of the
        // positive one, so exp(-1) = 1/exp(1).
        double ns = ex / (double) i;
        for (i = 2; i < 50; i++)
        {
            r += ns;
            ns = ns * ex / (double) i;
        }

        if (neg)
            return 1.0 / r;
        else
            return r;
    }

    // a helper for ln method
    private static double lnSeries(double x)
    {
        if (!(x > 0))
            return Double.NaN;

        double r = 0;

        // rescale x into (1/2, 1] so the series converges faster
        int e = 0;
        // Doubles x until it exceeds 1 and then halves it once, with e counting the net doublings.
        // For x = 0.3 this gives 0.6, then 1.2, then back to 0.6 with e = 1, so the result is ln
        // 0.6 - ln 2.
        while (x > 0 && x <= 1)
        {
            x *= 2;
            e++;
        }
        x /= 2;
        e--;

        double z = (x - 1) / (x + 1);
        double n = z;
        double zz = z * z;
        for (long i = 1; i < 50; i += 2)
        {
            r += n / (double) i;

            // series z + z^3/3 + z^5/5 + ...
            n *= zz;
        }

        r *= 2d;
        // subtract ln 2 once per halving
        for (int i = 0; i < e; i++)
            r += (-0.6931471805599453);

        return r;
    }

    /**
     * Counts halvings until m is 1 or less, so 10 -> 5 -> 2 -> 1 gives 3, and any m <= 1 gives 0.
     */
    public static int log2Floor(int m)
    {
        int e=0;
        while (m>1)
        {
            m>>=1;
            e++;
        }
        return e;
    }

    /**
     * 计算自然对数（以e为底）
     */
    public static double ln(double x)
    {
        if (!(x > 0))
            return Double.NaN;

        if (x == 1)
            return 0;

        // Values above 1 use ln x = -ln(1/x), so lnSeries only receives values in (0, 1].
        if (x > 1d)
            return -lnSeries(1d / x);

        return lnSeries(x);
    }

    /**
     * 平方
     *
     */
    public static double square(double n)
    {
        return n * n;
    }

    /**
     * 计算n次幂
     */
    public static double pow(double x, double ex)
    {
        if (x == 0.0d && ex != 0)
            return ex > 0 ? 0.0d : Double.POSITIVE_INFINITY;
        if (x == 1.0d)
            return 1.0d;
        if (ex == 0)
            return 1.0d;
        if (ex == 1)
            return x;

        // Whole exponents use |n|-1 multiplications after r = x, so pow(2, -3) computes 8 and
        // returns 1/8.
        long n = (long) Math.floor(ex);
        if (ex == n)
        {
            boolean neg = ex < 0.0d;
            double r = x;
            long max = !neg ? n : -n;
            for (long i = 1; i < max; i++)
                r *= x;

            return neg ? 1d / r : r;
        }

        if (x > 0d)
            return exp(ex * ln(x));

        return Double.NaN; // 负数的非整数次幂
    }

}
