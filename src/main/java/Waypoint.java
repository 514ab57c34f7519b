/**
 * 带坐标状态的点
 */
public class Waypoint extends IntPoint
{
	/** 坐标状态：0 校正，1 原始，2 偏移，3 投影，4 保持 */
	public byte state;

	/**
	 * 各状态的偏移量数组
	 */
	public static int[] offsetsX = new int[5];
	/**
	 * Offsets per coordinate state, shared by every Waypoint and indexed by state number; the
	 * transforms here read index 0 (state 0) and index 2 (state 2).
	 */
	public static int[] offsetsY = new int[5];

	public Waypoint(int x, int y, byte state)
	{
		super(x, y);
		this.state = state;
	}


	/**
	 * Without an explicit state the point is taken to be in state 0.
	 */
	public Waypoint(int x, int y)
	{
		super(x, y);
		this.state = 0;
	}


	public Waypoint(Waypoint o)
	{
		super(o.x, o.y);
		this.state = o.state;
	}


	/**
	 * 加载每个状态的偏移量，从PrefsCache中读取，如果读不到
	 * 就置为0。
	 */
	public static void loadOffsets()
	{
		String s;
		String[] ary;
		// Keys run from gps_offset_0 to gps_offset_4 with values of the form x|y; a stored value
		// without exactly two parts leaves that entry's previous offsets untouched, and a
		// non-numeric part makes parseInt throw.
		for (int i = 0; i < offsetsX.length; i++)
			if ((s = PrefsCache.get(
			   "gps_offset_" + i)) != null)
			{
				ary = Utils.splitByChar(s, '|');
				if (ary.length == 2)
				{
					offsetsX[i] = Integer.parseInt(ary[0]);
					offsetsY[i] = Integer.parseInt(ary[1]);
				}
			}
			else
			{
				offsetsX[i] = 0;
				offsetsY[i] = 0;
			}
	}


	public String toString()
	{
		return "(" + x + "," + y + "," + state + ")";
	}


	/**
	 * 保存每个状态的偏移量到PrefsCache中
	 */
	public static void saveOffsets()
	{
		for (int i = 0; i < offsetsX.length; i++)
		{
			// Writes the same x|y form that loadOffsets parses, so offsets 12 and -3 are stored as
			// 12|-3.
			PrefsCache.putIfChanged("gps_offset_" + i,
			   offsetsX[i] + "|" + offsetsY[i]);
		}
	}


	public final void copyFrom(Waypoint o)
	{
		this.x = o.x;
		this.y = o.y;
		this.state = o.state;
	}


	public final boolean isSameAs(Waypoint o)
	{
		// Equal coordinates in different states do not count as the same point.
		if (o == null)
			return false;
		else if (this.x != o.x || this.y != o.y || this.state != o.state)
			return false;
		else
			return true;
	}


	/**
	 * 当前Waypoint坐标状态变换到nextState状态，总是返回true。
	 * @param nextState 下一个状态
	 */
	public final boolean changeState(byte nextState)
	{
		int newX = this.x;
		int newY = this.y;
		byte newState = this.state;

		// Every conversion passes through raw state 1: the current state is undone first, then the
		// forward step for the target runs. For example, going from 2 to 0 runs retreat and then
		// stepForward. When nextState is 1, the undo step alone is enough.
		if (nextState == this.state)
			return true;
		else
			switch (this.state)
			{
			case 0:
				this.stepBack();
				if (nextState == 2)
					this.advance();
				else if (nextState == 3)
					this.unprojectBackward();
				else if (nextState == 4)
					this.enterHold();
				break;
			case 1:
				if (nextState == 0)
					this.stepForward();
				else if (nextState == 2)
					this.advance();
				else if (nextState == 3)
					this.unprojectBackward();
				else if (nextState == 4)
					this.enterHold();
				break;
			case 2:
				this.retreat();
				if (nextState == 0)
					this.stepForward();
				else if (nextState == 3)
					this.unprojectBackward();
				else if (nextState == 4)
					this.enterHold();
				break;
			case 3:
				this.projectForward();
				if (nextState == 0)
					this.stepForward();
				else if (nextState == 2)
					this.advance();
				else if (nextState == 4)
					this.enterHold();
				break;
			case 4:
				// The hold correction is undone, and the state is set to raw so it matches the
				// coordinates before the forward step.
				TerrainGrid.inversePosition(this);
				this.state = 1;
				if (nextState == 0)
					this.stepForward();
				else if (nextState == 3)
					this.unprojectBackward();
				else if (nextState == 2)
					this.advance();
				break;
			default:
				break;
			}

		return true;
	}


	/**
	 * 将该点恢复到原始状态。
	 * @param originState 未使用
	 */
	public final void resetState(byte originState)
	{
		// A point already in raw state is left as is, and a state outside 0 to 4 matches no case
		// and stays unchanged.
		if (1 == this.state)
			return;
		switch (this.state)
		{
		case 0:
			this.stepBack();
			break;
		case 2:
			this.retreat();
			break;
		case 3:
			this.projectForward();
			break;
		case 4:
			TerrainGrid.inversePosition(this);
			this.state = 1;
			break;
		}
	}


	///---------------state change routines---------------

	/** 点回位操作 */
	private void stepBack()
	{
		// This reverses stepForward in the opposite order: stepForward adds the offset and then
		// transforms, so here the transform is undone first and the offset is subtracted after.
		OffsetCorrector.inverseTransform(this);
		this.x -= offsetsX[0];
		this.y -= offsetsY[0];
		this.state = 1;
	}


	/** 点算位操作 */
	private void stepForward()
	{
		this.x += offsetsX[0];
		this.y += offsetsY[0];
		OffsetCorrector.transform(this);
		this.state = 0;
	}


	/**
	 * 原始点加上偏移量并转换成显示坐标。
	 */
	private boolean advance()
	{
		// The offset is added in raw coordinates before the Mercator conversion; retreat converts
		// back with toRaw first and only then subtracts it.
		this.x += offsetsX[2];
		this.y += offsetsY[2];
		this.toDisplay();
		this.state = 2;
		return true;
	}


	/**
	 * 原始点保存算位后偏移量还原操作。
	 */
	private boolean retreat()
	{
		this.toRaw();
		this.x -= offsetsX[2];
		this.y -= offsetsY[2];
		this.state = 1;
		return true;
	}


	/**
	 * 从投影状态反算回原始状态。
	 */
	private boolean projectForward()
	{
		double[] gaussCoords = GeoUtil.computeGaussCoords(
		   (double)this.x,
		   (double)this.y,
		   1);

		// Raw integers are in units of 1/100000 of the values given to computeGaussCoords, rounded
		// by adding 0.5 before the cast; for example, 30.123456 becomes 3012345.6 + 0.5, which
		// truncates to 3012346.
		this.x = (int)(gaussCoords[0] * 100000.0 + 0.5);
		this.y = (int)(gaussCoords[1] * 100000.0 + 0.5);
		this.state = 1;

		return true;
	}


	/**
	 * 从原始状态变换到投影状态。
	 */
	private boolean unprojectBackward()
	{
		// This is the inverse of projectForward: raw units are divided by 100000 and the third
		// argument is 0 instead of 1.
		double[] gaussCoords = GeoUtil.computeGaussCoords(
		   (double)this.x / 100000.0,
		   (double)this.y / 100000.0,
		   0);

		this.x = (int)(gaussCoords[0] + 0.5);
		this.y = (int)(gaussCoords[1] + 0.5);
		this.state = 3;

		return true;
	}


	/**
	 * 将该点的显示状态的墨卡托坐标转换成原始坐标
	 */
	private void toRaw()
	{
		IntPoint pnt = GeoUtil.mercatorToGeo(this.x, this.y);
		this.x = pnt.x;
		this.y = pnt.y;
	}


	/**
	 * 将该点的原始坐标转换成墨卡托坐标用于显示
	 */
	private void toDisplay()
	{
		IntPoint pnt = GeoUtil.geoToMercator(this.x, this.y);
		this.x = pnt.x;
		this.y = pnt.y;
	}


	/**
	 * 校正坐标并切换到保持状态。
	 */
	private boolean enterHold()
	{
		// The point is corrected in place; changeState and resetState undo this with
		// TerrainGrid.inversePosition.
		TerrainGrid.correctPosition(this);
		this.state = 4;

		return true;
	}


	/**
	 * Returns a separate point with the same fields, whereas copyFrom overwrites an existing
	 * point.
	 */
	public Waypoint copy()
	{
		return new Waypoint(this.x, this.y, this.state);
	}
	///---------------end state change routines---------------

}
