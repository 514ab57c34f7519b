/*
 * Map pin for a geotagged photo. setInfo stores the metadata, splits a pipe-separated file list
 * and requests the first file, which onResult decodes and sets as the pin image. setImageData
 * instead takes local image bytes and scales them into an 80 by 60 box. Tapping the selected pin
 * opens a plain image dialog when local data exists. Otherwise it opens a CommentScreen listing
 * the third file as the image, the description, author, creation date and a comments block loaded
 * through poi.getPhotoComments. Tapping an unselected pin asks the map to select it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class PhotoPin extends MapPin implements ResponseListener {
    private int author;
    private String createdAt;
    private String description;
    private String[] parts;
    private int commentCount;
    /**
     * Set only by setImageData; it decides which dialog handle opens.
     */
    private boolean hasImageData;
    private byte[] imageBytes;
    private String imageTitle;
    private String imageCaption;

    public PhotoPin(int id, String text, Waypoint position) {
        super(id);
        this.author = 0;
        this.createdAt = null;
        this.description = null;
        this.parts = null;
        this.commentCount = 0;
        this.hasImageData = false;
        this.imageBytes = null;
        this.imageTitle = null;
        this.imageCaption = null;
        this.kind = 8;
        Font font = Font.getFont(0, 0, 8);
        this.font = font;
        this.setAnchorFlags(9);
        this.setLabel(text, 16711680, -1, -1, 9);
        this.borderPad = 1;
        this.borderColor = 16777215;
        this.setPosition(position);
        this.textVisible = false;
        // The pin names itself as sender, and handle acts only when the source is the pin itself.
        this.sender = this;
    }

    public final void setImageData(byte[] data, String title, String caption) {
        this.hasImageData = true;
        this.imageBytes = data;
        this.imageTitle = title;
        this.imageCaption = caption;
        Image image;
        // An image already within 80 by 60 is used unscaled.
        if ((image = Image.createImage(this.imageBytes, 0, this.imageBytes.length)).getWidth() <= 80 && image.getHeight() <= 60) {
            this.setImage(image);
        } else if (image.getHeight() << 2 <= image.getWidth() * 3) {
            this.setImage(Utils.scaleImage(image, 80, 80 * image.getHeight() / image.getWidth()));
        } else {
            // Taller images get height 60; for example, 100x200 gives 800 > 300 and becomes 30x60.
            this.setImage(Utils.scaleImage(image, 60 * image.getWidth() / image.getHeight(), 60));
        }

    }

    public final void setInfo(int author, String title, String createdAt, String description, String extra, String files, int commentCount, int rating) {
        this.author = author;
        this.createdAt = createdAt;
        this.description = description;
        // Entry 0 is fetched as the thumbnail and entry 2 is shown in the detail view, so files
        // needs at least three entries before the pin is tapped.
        this.parts = Utils.splitByChar(files, '|');
        this.commentCount = commentCount;
        // Request id 0 matches case 0 in onResult, which sets the downloaded image on the pin.
        ServerApi.getStorageData(0L, this.parts[0], 0, this);
    }

    public final void handle(MessageInfo source) {
        if (source == this) {
            if (this.selected) {
                if (this.hasImageData) {
                    JsonItem content = new JsonItem(11, null, null);
                    JsonItem imageItem;
                    (imageItem = content.addArray(null)).putString("type", "image");
                    imageItem.putBytes("data", this.imageBytes);
                    JsonItem captionItem;
                    (captionItem = content.addArray(null)).putString("text", this.imageCaption);
                    captionItem.putString("type", "text");
                    captionItem.putLong("lineFeed", 1L);
                    OptionDialog dialog;
                    GameApp.showPageOnStack(dialog = new OptionDialog(this.imageTitle, content));
                } else {
                    JsonItem content = new JsonItem(11, null, null);
                    JsonItem imageItem;
                    (imageItem = content.addArray(null)).putString("type", "image");
                    imageItem.putString("file", this.parts[2]);
                    JsonItem descriptionItem;
                    (descriptionItem = content.addArray(null)).putString("text", this.description);
                    descriptionItem.putString("type", "text");
                    descriptionItem.putLong("lineFeed", 1L);
                    JsonItem authorItem;
                    (authorItem = content.addArray(null)).putString("type", "text");
                    authorItem.putString("text", new StringBuffer("\u4f5c\u8005:").append(this.author).toString());
                    authorItem.putLong("lineFeed", 1L);
                    JsonItem createdItem;
                    (createdItem = content.addArray(null)).putString("type", "text");
                    // Keeps only the first 10 characters of createdAt, so the string must be at
                    // least that long.
                    createdItem.putString("text", new StringBuffer("\u521b\u5efa:").append(this.createdAt.substring(0, 10)).toString());
                    createdItem.putLong("lineFeed", 1L);
                    JsonItem commentsItem;
                    (commentsItem = content.addArray("comments")).putString("type", "text");
                    JsonItem netfileItem;
                    (netfileItem = commentsItem.addArray("netfile")).putString("rs", "poi.getPhotoComments");
                    netfileItem.putLong("id", this.id);
                    commentsItem.putLong("lineFeed", 1L);
                    CommentScreen screen;
                    // The title carries the comment count; for example, label "Lake" with 5
                    // comments gives "Lake (5)".
                    GameApp.showPageOnStack(screen = new CommentScreen(this, this.labelText + " (" + this.commentCount + ")", content, this.id));
                }
            } else {
                GameApp.getSkinModel().selectMark(this);
            }
        }

    }

    public final void onResult(Request request) {
        switch((int)request.id) {
        case 0:
            // Only a sent request is used; null or empty data is logged, and a decode failure
            // prints its stack trace and leaves the current image.
            if (request.sent) {
                try {
                    byte[] data;
                    if ((data = request.getResponseData()) != null && data.length != 0) {
                        this.setImage(Image.createImage(data, 0, data.length));
                        GameApp.restartDisplay();
                    } else {
                        System.out.println("Photo Image is null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        // Case 0 falls through into an empty default.
        default:
        }
    }
}
