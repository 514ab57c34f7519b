// 简化所需要的节点及其属性
public final class SimplifyNode {
	public int x; // x坐标
	public int y; // y坐标
	public int z; // 海拔
	/**
	 * 0 means the node never became a split point.
	 */
	public double area = 0.0; // 到弦的距离的平方
	boolean kept = false; // 本点是否保存

	// 位置初始化
	SimplifyNode(LineSimplifier owner, int ax, int ay, int az,
			boolean akept) {
		x = ax;
		y = ay;
		z = az;
		kept = akept;
	}

}
