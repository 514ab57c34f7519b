/**
 * GPS定位监听：类型1收到每个新定位，类型0收到卫星数和海拔的变化
 */
public interface Item {
	public void onGpsUpdate(int time, int lat, int lng, int altitude, int speed, int course);
	public void onPosition(double satellites, double altitude);
}
