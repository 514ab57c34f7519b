import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

/**
 * Geo-photos: a photo taken at a map point through the camera page and described on the
 * info page, then published to the photo layer, where its pin shows the server's thumbnail and
 * takes a comment; or kept on the phone (photos/*.png + .info) and listed, shown, hidden and
 * deleted from 本地照片.
 */
public class PhotoTest {
	private static final Waypoint POINT = new Waypoint(11640300, 3991500, (byte) 1);

	@Test
	public void aPublishedPhotoIsOnThePhotoLayerWithItsThumbnailAndTakesAComment() throws Exception {
		Phone.press(snap("foto-tower", "from the square"), " 发布到图趣 ");
		final MessageBox box = (MessageBox) Phone.shown(MessageBox.class);
		Phone.waitFor("the published photo", new Phone.Check() {
			public boolean holds() {
				return box.title.equals("发布到图趣-发布成功");
			}
		});
		final int id = Integer.parseInt(((String) Phone.field(box, "message")).replaceAll("\\D", ""));
		Phone.press(box, " 确定 ");
		// the layer asks for the photos around the map centre (poi.getNearAnchors, catalog 2)
		Phone.onLoop(new Runnable() {
			public void run() {
				GameApp.getSkinModel().centerOn(POINT.copy());
			}
		});
		final PhotoPin[] pin = new PhotoPin[1];
		Phone.waitFor("the pin with the server's thumbnail", new Phone.Check() {
			public boolean holds() {
				pin[0] = (PhotoPin) GameApp.getSkinModel().getMarkAt(id, 8);
				return pin[0] != null && pin[0].height > 0 && pin[0].width <= 80 && pin[0].height <= 60;
			}
		});
		assertEquals("foto-tower", pin[0].labelText);

		// the first tap selects the pin, the second opens its comments
		tap(pin[0], pin[0]);
		tap(pin[0], pin[0]);
		final CommentScreen comments = (CommentScreen) Phone.shown(CommentScreen.class);
		Phone.press(comments, "评论");
		ReviewPage review = (ReviewPage) Phone.shown(ReviewPage.class);
		Phone.type(review, "内容", "foto-nice");
		Phone.press(review, " 评价 ");
		MessageBox done = (MessageBox) Phone.shown(MessageBox.class);
		assertEquals("评价成功！", Phone.field(done, "message"));
		Phone.press(done, " 确定 ");
		Phone.waitFor("the comment under the photo", new Phone.Check() {
			public boolean holds() {
				Vector blocks = comments.blocks;
				String text = (String) Phone.field(blocks.elementAt(blocks.size() - 1), "text");
				return text.indexOf("好评：foto-nice") >= 0;
			}
		});
		Phone.press(comments, " 取消 ");
		Phone.shown(MapScreen.class);
	}

	@Test
	public void aPhotoKeptOnThePhoneIsListedFromItsInfoFileShownHiddenAndDeleted() throws Exception {
		PhotoInfoPage info = snap("foto-local", "kept here");
		((SelectionField) Phone.field(info, "categoryField")).selectedIndex = 2;
		Phone.press(info, " 暂存到本地 ");
		Phone.press((MapScreen) Phone.shown(MapScreen.class), " 本地照片 ");
		final LocalPhotosMenu list = (LocalPhotosMenu) Phone.shown(LocalPhotosMenu.class);
		int row = -1;
		for (int i = 0; i < list.getItemCount(); i++) {
			if ("foto-local".equals(((PhotoInfo) list.getItem(i).data).title)) {
				row = i;
			}
		}
		final PhotoInfo photo = (PhotoInfo) list.getItem(row).data;
		assertTrue(photo.location.isSameAs(POINT));
		assertEquals(3, photo.catalog);
		assertEquals("kept here", photo.description);
		assertEquals(new File("stubs/camera.png").length(), photo.readImage().length);

		final int at = row;
		Phone.onLoop(new Runnable() {
			public void run() {
				list.setSelectedIndex(at);
			}
		});
		final int pinId = Math.abs((int) photo.key);
		tap(list, (MessageInfo) Phone.field(list, "toggleVisibilityCommand"));
		assertEquals("foto-local", GameApp.getSkinModel().getMarkAt(pinId, 8).labelText);
		// the map shows the pin; its 返回 goes back to the list
		MapScreen map = (MapScreen) Phone.shown(MapScreen.class);
		tap(map, (MessageInfo) Phone.field(map, "quickBar"));
		Phone.shown(LocalPhotosMenu.class);
		tap(list, (MessageInfo) Phone.field(list, "toggleVisibilityCommand"));
		assertNull(GameApp.getSkinModel().getMarkAt(pinId, 8));
		final int count = list.getItemCount();
		tap(list, (MessageInfo) Phone.field(list, "deleteCommand"));
		assertEquals(count - 1, list.getItemCount());
		assertTrue(!GameApp.createBuffer().fileExists(photo.fileNames[0] + "/" + photo.fileNames[1] + ".info"));
		assertNull(Utils.readStoreBytes(photo.fileNames[0] + "/" + photo.fileNames[1] + ".png"));
		Phone.press(list, " 返回 ");
		Phone.shown(MapScreen.class);
	}

	/** 添加照片 at POINT: the camera's snapshot goes on to the info page, which gets the texts. */
	private static PhotoInfoPage snap(String title, String description) throws Exception {
		if (GameApp.midlet == null || GameApp.userInfo.userId <= 0) {
			Phone.logIn("foto", "secret1");
		}
		final MapScreen map = (MapScreen) Phone.shown(MapScreen.class);
		Phone.onLoop(new Runnable() {
			public void run() {
				map.onMenuAction(10, POINT.copy());
			}
		});
		CameraPage camera = (CameraPage) Phone.shown(CameraPage.class);
		Phone.press(camera, "拍照");
		Phone.press(camera, "下一步");
		PhotoInfoPage info = (PhotoInfoPage) Phone.shown(PhotoInfoPage.class);
		Phone.type(info, "标题", title);
		Phone.type(info, "简介", description);
		return info;
	}

	/** A tap on the item (a pin on itself), as the page gets it. */
	private static void tap(final Widget page, final MessageInfo item) throws Exception {
		Phone.onLoop(new Runnable() {
			public void run() {
				page.handle(item);
			}
		});
	}

}
