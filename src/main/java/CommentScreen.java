/**
 * Dialog that shows a photo's details and adds a comment menu item, which opens a ReviewPage only
 * when the network check passes. refresh reloads every content block labelled "comments" and then
 * resets the dialog.
 */
final class CommentScreen extends OptionDialog implements ReviewPostedListener {
    private MenuNode commentItem;
    private int requestCode;

    CommentScreen(PhotoPin pin, String title, JsonItem content, int photoId) {
        super(title, content);
        this.commentItem = new MenuNode("评论");
        // Photo id moves into the upper bits with 4 in the low byte; for example, photoId 3 gives
        // 768 + 4 = 772.
        this.requestCode = (photoId << 8) + 4;
        this.updateButtons(this.commentItem);
    }

    public final void handle(MessageInfo source) {
        if (source == this.commentItem) {
            if (GameApp.checkNetwork()) {
                GameApp.showPageOnStack(new ReviewPage(this, this.requestCode, this));
            } else {
                Utils.showMessage("该功能需要网络支持！");
            }
        } else {
            super.handle(source);
        }
    }

    public final void refresh() {
        String label = "comments";

        for(int i = 0; i < this.blocks.size(); ++i) {
            ContentBlock block;
            // Uses ==, which compares references, so a label matches only if it is the same String
            // object; identical string literals are interned and share one.
            if ((block = (ContentBlock)this.blocks.elementAt(i)).label == label) {
                block.load();
            }
        }

        this.reset();
    }
}
