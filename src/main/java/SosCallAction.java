final class SosCallAction implements WaypointListener {
    private final String itemName;

    SosCallAction(MapScreen outer, String name) {
        this.itemName = name;
    }

    /**
     * Ignores the message info and dials the string passed in as name.
     */
    public final void handle(MessageInfo info) {
        GameApp.dialPhone(this.itemName);
    }
}
