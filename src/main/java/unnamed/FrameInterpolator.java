/*
 * Moves progress from 0 toward 1 by speed on each advance and yields the Rect interpolated between
 * from and to.
 */
package unnamed;

// 时间定义为0～1，时间为0时为关键帧1，时间为1时为关键帧2
public final class FrameInterpolator
{
	public Rect from;
	public Rect to;
	public double speed;
	public double progress;
	
	public FrameInterpolator(Rect rect, Rect rect1, double d)
	{
		from = null;
		to = null;
		speed = 0.0D;
		progress = 0.0D;
		from = rect;
		to = rect1;
		speed = d;
		progress = 0.0D;
	}

	// 步进
	public final boolean advance()
	{
		// The bound is checked before adding, so progress can overshoot: a speed of 0.3 gives 0.3,
		// 0.6, 0.9 and then 1.2.
		if (progress < 1.0D)
		{
			progress += speed;
			return true;
		}
		else
		{
			return false;
		}
	}

	// 返回当前进度下from与to之间的插值矩形
	public final Rect currentPose()
	{
		Rect rect = new Rect();
		rect.interpolate(from, to, progress);
		return rect;
	}
}
