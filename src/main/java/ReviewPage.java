// This screen is used for entering a review of an anchor
public final class ReviewPage extends ListPanel implements ResponseListener {
    /**
     * The constructor adds two options; index 0 is sent as credit 1 and any other index as -1.
     */
    private SelectionField ratingItem = new SelectionField("评价", 2);

    private InputBox contentField = new InputBox("内容", "", 20, 8);

    private Button submitButton = new Button(" 评价 "); // "Comment"

    private int anchorId = 0;

    /**
     * May be null; it is only called after a successful post.
     */
    private ReviewPostedListener callback = null;

    public ReviewPage(ItemCounter counter, int anchorId, ReviewPostedListener callback) {
        super("请输入评价信息", counter); // review screen title

        this.callback = callback;
        this.anchorId = anchorId;

        addChild(ratingItem);
        addChild(contentField);
        addChild(submitButton);

        listener = this;
        ratingItem.addOption("好评", null);
        ratingItem.addOption("差评", null);
        ratingItem.selectedIndex = 0;
    }

    public final void handle(MessageInfo lp) {
        if (lp == submitButton) {
            // The rating and the text are sent as they are, with no check of the content; the
            // reply comes back to onResult.
            ServerApi.addAnchorCredit(1L, anchorId, (ratingItem.selectedIndex == 0) ? 1 : -1, contentField.getText(), this);
        } else {
            super.handle(lp);
        }
    }

    /**
     * Status 0 refreshes the caller and leaves the page, and -100 asks the user to log in first.
     * Any other status shows the server text at index 1 when the reply has one. An empty reply
     * shows nothing.
     */
    public final void onResult(final Request lfl) {
        if (lfl.sent) {
            final JsonItem resp = lfl.getParsedResponse();
            if (resp.size() > 0) {
                if (resp.getIntAt(0) == 0) {
                    Utils.showMessage("评价成功！");

                    if (callback != null)
                        callback.refresh();

                    exit();
                } else if (resp.getIntAt(0) == -100) {
                    Utils.showMessage("请先登录！");
                } else {
                    if (resp.size() > 1) {
                        Utils.showMessage("评价失败:"
                                + resp.getStringAt(1));
                    } else {
                        Utils.showMessage("评价失败！");
                    }
                }
            }
        } else {
            // A request that was not sent gets a generic network error message.
            Utils.showMessage("网络错误！");
        }
    }
}
