/*
 * Lists bus lines by name under a single select button. populate fills the rows from BusLineInfo
 * objects. Choosing a row opens a LineStopsPage for that line, requests its stops and closes this
 * list.
 */
import java.util.Vector;

public final class BusLineListForm extends MenuForm {
    private MenuNode selectButton;

    public BusLineListForm(final ItemCounter page) {
        super("\u516c\u4ea4\u7ebf\u8def\u5217\u8868", page);
        this.selectButton = new MenuNode(" \u9009\u5b9a ");
        StringCache.getInstance();
        this.addItem(this.selectButton);
        this.addToRoot(this.selectButton);
        this.addAdItem();
    }

    /**
     * Existing rows are cleared first unless the list is empty or holds only one row with a
     * renderer. Each line is then inserted at index 0 with its BusLineInfo as the row data.
     */
    public final void populate(final Vector vector) {
        if ((this.items.size() == 0) ? true
                : ((((ListRow) this.items.firstElement()).hasRenderer() && this.items.size() == 1) ? true
                        : false)) {
            // list holds no real entries yet, so there is nothing to clear
        } else {
            this.clearItemsKeepSelected(false);
        }
        for (int i = 0; i < vector.size(); ++i) {
            final BusLineInfo busLineInfo = (BusLineInfo) vector.elementAt(i);
            this.insertItem(0, busLineInfo.lineName, busLineInfo);
        }
    }

    @Override
    public final void handle(final MessageInfo source) {
        final int selectedIndex = this.selectedIndex;
        if (source == this.selectButton) {
            // A negative index means no row is selected, so the button does nothing. The stop page
            // is pushed before requestLine is called, and this list closes afterwards.
            if (selectedIndex >= 0) {
                final BusLineInfo busLineInfo;
                final LineStopsPage lineStopsPage = new LineStopsPage(this,
                        busLineInfo = (BusLineInfo) this.getItem(selectedIndex).data);
                GameApp.showPageOnStack(lineStopsPage);
                lineStopsPage.requestLine(busLineInfo.lineId);
                this.requestClose();
            }
        } else {
            super.handle(source);
        }
    }
}
