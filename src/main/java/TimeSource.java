/**
 * 时钟来源接口
 */
public interface TimeSource
{
    /**
     * Returns the time as a long value supplied by the implementing clock.
     */
    long getTime();
}
