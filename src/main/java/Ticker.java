/**
 * Anything needing a periodic tick() call; AdBanner implements it and registers with GameApp.
 */
public interface Ticker
{
	/**
	 * 定时器方法
	 */
	public void tick();

}
