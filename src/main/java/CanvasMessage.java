/**
 * Base queued canvas message; MessageQueue merges messages by their integer type.
 */
public class CanvasMessage
{
	public int type;
    
	public CanvasMessage(int type, Object extra) {
		this.type = type;
	}
}
