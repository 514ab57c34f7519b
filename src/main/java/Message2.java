/**
 * Only the type is kept; extra is not stored.
 */
public class Message2
{
	public int type;
    
	public Message2(int type, Object extra) {
		this.type = type;
	}
}
