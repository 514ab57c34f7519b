/**
 * Confirms a moved position on the map by copying the edited pin's coordinates into StopEditPage's
 * latitude and longitude fields. It then removes the pin unless its kind is 1, clears the page's
 * overlay and listener references, and shows pageRef again, which the page sets right after
 * construction.
 */
final class StopEditDialogListener implements WaypointListener {
    StopEditPage pageRef;

    private StopEditPage page;

    StopEditDialogListener(StopEditPage page) {
        this.page = page;
        pageRef = null;
    }

    public final void handle(MessageInfo lp) {
        Waypoint rec = page.overlay.getPhoto();
        rec.changeState((byte) 0);

        page.latitudeField.setText(String.valueOf(rec.y));
        page.longitudeField.setText(String.valueOf(rec.x));
        page.overlay.setSelected(false);
        if (page.overlay.kind != 1)
            GameApp.getSkinModel().removeMark(page.overlay);
        page.overlay = null;
        page.dialogListener = null;
        GameApp.showPageOnStack(pageRef);
        pageRef = null;
    }

}
