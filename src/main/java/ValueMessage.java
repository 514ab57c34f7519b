/**
 * Canvas message with a caller-given type that carries one integer value.
 */
public final class ValueMessage extends CanvasMessage
{
    public int value;
    
	public ValueMessage(int type, int value) {
		super(type, null);
		this.value = value;
	}
}
