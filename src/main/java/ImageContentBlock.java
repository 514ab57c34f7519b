/*
 * Holds an image for RichText. Bundled resource paths load at once. Other paths are fetched
 * through ServerApi, and a successful response relayouts and resets the owner.
 */
import javax.microedition.lcdui.Image;

final class ImageContentBlock extends ContentBlock implements ResponseListener {
		ImageContentBlock(RichText r, String u) {
			super(r);
			this.r = r;
			this.image = null;

			// Paths under /res/ come from the application's own resources. Anything else is
			// requested with the screen width.
			if(u.startsWith("/res/")) {//应用自带图标
				this.image = GameApp.getImage(u);
			} else {
				ServerApi.getStorageData(0L, u, GameApp.getScreenWidth(), this);
			}
		}
		
		ImageContentBlock(RichText r, byte[] data) {
			super(r);
			this.r = r;
			this.image = null;
			
			this.image = Image.createImage(data, 0, data.length);
		}

		public final void load() {
    			
		}

		private RichText r = null;
		Image image = null;
		/**
		 * Only a sent response is decoded. If decoding throws, image stays null and RichText keeps
		 * showing its loading placeholder.
		 */
		public final void onResult(Request rsp)	{
			if (rsp.sent) {
    			try {
	    			byte[] b = rsp.getResponseData();
	    			this.image = Image.createImage(b, 0, b.length);
	    			this.r.layout(r.viewport.width);
	    			this.r.reset();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
		}
}
