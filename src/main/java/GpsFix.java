/**
 * 每次GPS上下文
 */
public final class GpsFix{
	public boolean valid=false;//设为true表示此数据有效
	public int timeOfDay=0;//时分秒hh<<16|mm<<8|ss
	public long timestamp=0;//取得此数据的时刻
	public double latitude=0.0D;//纬度
	public double longitude=0.0D;//经度
	public double speed=0.0D;//速度km/h
	public double course=0.0D;//方位
	public double hdop=0.0D;//水平精度
	public int altitude=0;//海拔
	public int satelliteCount=0;//卫星数
	public int extraX=0;//基站号
	public int extraY=0;//位置区码
}
