/**
 * Canvas message of type 14, which MessageQueue queues at most once per instance.
 */
public final class StatusMessage extends CanvasMessage
{
    public int count = 0;
    public int index = 0;

    public StatusMessage(int count, int index, int extra) {
		super(14, null);
    }
}
