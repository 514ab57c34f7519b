/**
 * Canvas message with a caller-chosen type that carries an item id, an amount and a CanvasHandler.
 */
public final class ItemMessage extends CanvasMessage
{
    public int itemId;
    public int amount;
    public CanvasHandler payload = null;

    public ItemMessage(int type, int itemId, int amount, CanvasHandler payload) {
        super(type, null);
        this.itemId = itemId;
        this.amount = amount;
        this.payload = payload;
    }
}
