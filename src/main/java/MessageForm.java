/*
 * Shows the chat history for one contact, backed by the "message" record store. The constructor
 * loads every stored record that belongs to this conversation and registers the form as a record
 * listener. Records added later then arrive through recordAdded, which uses the same filter and
 * row layout. Menu commands open a composer to send or forward, delete the selected record from
 * both store and list, or pin a message's position on the map. The map command is offered only
 * while the selected message carries a position.
 */
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

public final class MessageForm extends MenuForm implements ResponseListener,
        RecordListener {
    /**
     * Id of the other party; the current user's own messages are listed alongside this contact's.
     */
    private int contactId;
    private MenuNode sendCommand = new MenuNode("发消息");
    private MenuNode forwardCommand = new MenuNode("转发消息");
    private MenuNode deleteCommand = new MenuNode("删除消息");
    private MenuNode showMapCommand = new MenuNode("在地图上查看");
    private RecordStore recordStore = null;

    public MessageForm(int contactId) {
        super("聊天");
        this.contactId = contactId;
        this.addItem(sendCommand);
        this.addToRoot(forwardCommand);
        this.addToRoot(deleteCommand);

        try {
            // The store stays open after loading, because delete uses it later.
            recordStore = RecordStore.openRecordStore("message", true);
            recordStore.addRecordListener(this);

            // read msg from recordstore
            int nextId = recordStore.getNextRecordID();

            EntrySource es = GameApp.getCurrentFrame();
            // Record ids run from 1 up to the next id to be assigned; a deleted id makes getRecord
            // throw, and that id is skipped, as are records that fail UTF-8 decoding.
            for (int i = 1; i < nextId; i++) {
                byte[] data;
                String line = null;
                try {
                    data = recordStore.getRecord(i);
                    line = new String(data, "UTF-8");
                } catch (Exception ex) {
                    continue;
                }

                MessageRecord mr = new MessageRecord(line, i);

                // A record whose contact id is the negative of this conversation's id, e.g. -42
                // when contactId is 42, is relabelled as the current user's; then only records of
                // this contact or of the current user are kept.
                if (-contactId == mr.contactId) {
                    mr.contactId = GameApp.userInfo.userId;
                }
                if (mr.contactId != contactId
                        && mr.contactId != GameApp.userInfo.userId) {
                    continue;
                }

                // messageId is multiplied by 1000 before formatting, so it is treated as a
                // timestamp in seconds.
                String tstr = Utils.formatTimeRelative(mr.messageId * 1000l);
                Friend contact;
                String name;
                // The header shows the nickname when the current frame knows the id, otherwise the
                // raw id, followed by the relative time.
                if ((contact = es.getEntry(mr.contactId)) != null) {
                    name = contact.nickname;
                } else {
                    name = String.valueOf(mr.contactId);
                }

                ListRow item = new ListRow();

                item.setEntry(0, null, 0, name + " " + tstr, 0, -1, -1, true);
                item.setEntry(1, null, 33554432, mr.content, 0,
                        -1, -1, false);
                item.data = mr;

                this.appendItemObject(item);
            }
        } catch (Exception ex) {
            GameApp.hookResume();
        }
        // The newest row is selected after loading, and an empty list shows the empty-state
        // message.
        this.setShowNumbers(false);
        this.selectLast();
        setEmptyMessage("无聊天记录！");
    }

    /**
     * Adds or removes the map command to match whether the selected message has a position, before
     * the base class acts on the selection.
     */
    public final void activateSelected() {
        ListRow item = getSelectedItem();
        MessageRecord mr = (MessageRecord) item.data;
        Waypoint position = mr.getPosition();
        if (position != null) {
            this.addToRoot(showMapCommand);
        } else {
            this.removeNode(showMapCommand);
        }
        super.activateSelected();
    }

    public final void handle(final MessageInfo src) {
        // Forward, delete and map act on the row that was selected when the command arrived.
        int oldIndex = this.selectedIndex;
        if (src == this.sendCommand) {
            // The composer gets this contact id as recipient and an empty body; forwarding instead
            // passes the selected text with no recipient.
            GameApp.showPageOnStack(new MessageComposer("", String
                    .valueOf(this.contactId), "", this.getRoot()));
            return;
        } else if (src == this.forwardCommand) {
            MessageRecord mr = (MessageRecord) this.getItem(oldIndex).data;
            GameApp.showPageOnStack(new MessageComposer("", "", mr.content,
                    this.getRoot()));
            return;
        } else if (src == this.deleteCommand) {
            MessageRecord mr = (MessageRecord) this.getItem(oldIndex).data;
            try {
                // The row is removed only after the store delete succeeded; on failure both stay
                // as they were.
                recordStore.deleteRecord(mr.index);
                this.removeItem(oldIndex);
            } catch (Exception ex) {
                GameApp.hookResume();
            }
        } else if (src == this.showMapCommand) {
            MessageRecord mr = (MessageRecord) this.getItem(oldIndex).data;
            Waypoint position = mr.getPosition();
            // The pin is added hidden, then this form is shown, then a blank page, and the map is
            // centred on the position last.
            final MapPin pin = GameApp.getSkinModel().addMarkAt(-1,
                    mr.getTextWithoutPosition(), position, true, true);
            pin.setHidden(true);

            GameApp.showPage(this);
            GameApp.showBlankPage();
            GameApp.getSkinModel().centerOn(position);
        } else {
            super.handle(src);
        }
    }

    public final void onResult(Request resp) {
    }

    /**
     * Called by the store for every new record, including those of other conversations, which fail
     * the same filter and are ignored. A matching row is appended and selected, and any failure
     * calls hookStop.
     */
    public final void recordAdded(RecordStore store, int recordId) {
        try {
            byte[] data;
            String line = null;

            data = store.getRecord(recordId);
            line = new String(data, "UTF-8");

            MessageRecord mr = new MessageRecord(line, recordId);

            if (-this.contactId == mr.contactId) {
                mr.contactId = GameApp.userInfo.userId;
            }
            if (mr.contactId != this.contactId
                    && mr.contactId != GameApp.userInfo.userId) {
                return;
            }
            String tstr = Utils.formatTimeRelative(mr.messageId * 1000l);
            EntrySource es = GameApp.getCurrentFrame();
            String name;
            Friend contact;
            if ((contact = es.getEntry(mr.contactId)) != null) {
                name = contact.nickname;
            } else {
                name = String.valueOf(mr.contactId);
            }

            ListRow item = new ListRow();

            item.setEntry(0, null, 0, name + " " + tstr, 0, -1, -1, true);
            item.setEntry(1, null, 33554432, mr.content, 0,
                    -1, -1, false);
            item.data = mr;

            this.appendItemObject(item);
            this.selectLast();
        } catch (Exception ex) {
            new StringBuffer().append("MessageForm recordAdded:").append(ex)
                    .toString();
            GameApp.hookStop();
        }

    }

    public final void recordChanged(RecordStore store, int recordId) {

    }

    public final void recordDeleted(RecordStore store, int recordId) {

    }

}
