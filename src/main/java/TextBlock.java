/**
 * RichText text piece. When netSource is set, load requests the text and onResult decodes it as
 * UTF-8, then relayouts and resets the owner. A color of -1 means the default colour.
 */
class TextBlock extends ContentBlock implements ResponseListener {
	String text;
	JsonItem netSource;
	int color;
	private RichText r;
	TextBlock(RichText r) {
		super(r);
		text = "";
		this.r = r;
		netSource = null;
		this.color = -1;
	}

	public final void load() {
		if (netSource != null ) {
			ServerApi.sendRequest(0L, netSource, this);
		}
	}
	
	public final void onResult(Request rsp) {
		if (rsp.sent) {
			try {
				byte[] b = rsp.getResponseData();
				text = new String(b, "UTF-8");
				r.layout(r.viewport.width);
				r.reset();
			} catch (Exception e) {
				GameApp.hookResume();
			}
		}
	}
}
