/**
 * Handles the create-friend reply. Same layout as reply id 2 in FriendListScreen: status at 0,
 * then id, phone and nickname, or a message at 1 when the status is negative.
 */
final class AddFriendResponse implements ResponseListener
{
	private FriendListScreen screen;
	private final AddFriendForm editor;
    
	AddFriendResponse(FriendListScreen screen, AddFriendForm editor) {
		this.screen = screen;
        this.editor = editor;
	}
    
    public final void onResult(Request request)
    {
        if (request.sent) {
            JsonItem parsed = request.getParsedResponse();
            if (parsed == null) {
                Utils.showMessage("创建好友失败");
                return;
            }
            int status = parsed.getIntAt(0);
            if (status >= 0) {
                int contactId = parsed.getIntAt(1);
                String phone = parsed.getStringAt(2);
                String nickname = parsed.getStringAt(3);
                Friend contact = screen.friendStore.findEntry(contactId, phone, nickname);
                boolean found = false;
                for (int i = 0; i < screen.getItemCount(); i++) {
                    ListRow item = FriendListScreen.getFriendItem(screen, i);
                    Friend existing = (Friend) item.data;
                    // An identity match renames the existing row; otherwise a new row is appended.
                    if (existing == contact) {
                        found = true;
                        screen.setItemText(i, contact.nickname + " [" + contact.phone + "]");
                        break;
                    }
                }
                if (!found) {
                    screen.addItem(contact.nickname + " [" + contact.phone + "]", contact);
                }
                // The editor closes only on success, so the input stays open after a failure.
                editor.requestClose();
            } else {
                Utils.showMessage("创建好友失败：" + parsed.getStringAt(1));
            }
        } else {
            try {
                Utils.showMessage("创建好友失败：" + request.errorMessage);
            } catch (Exception err) {
                GameApp.hookResume();
            }
        }
    }
}
