/**
 * GPS连接状态监听：1 已连接，0 已断开
 */
public interface Event {
	public void onStateChange(int state);
}
