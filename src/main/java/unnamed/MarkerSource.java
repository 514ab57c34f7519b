/*
 * Declares a marker provider holding RouteStop listeners retrievable by index.
 */
package unnamed;

public abstract interface MarkerSource extends ActionTarget 
{
	//添加
	public abstract void addListener(RouteStop listener);

	//按索引获取
	public abstract RouteStop getListener(int index);

	public abstract boolean hasData();
}
