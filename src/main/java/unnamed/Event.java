package unnamed;

/**
 * 每次GPS上下文
 */
public final class Event{
	public boolean valid=false;//设为true表示此数据有效
	public int time=0;//时分秒hh,mm,ss
	public double latitude=0.0D;//纬度
	public double longitude=0.0D;//经度
	public double speed=0.0D;//速度
	public double course=0.0D;//方位
	public int reserved=0;
	public double accuracy=0.0D;//水平精度
	public int altitude=0;//海拔
}
