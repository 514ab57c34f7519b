/*
 * Form that collects a description and an optional photo for a new marker. The add command passes
 * both to the track controller from AppController.getMenu() and returns to the owner screen. The
 * photo command opens a CameraScreen given this form, and cancel simply returns.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class AddMarkerForm extends BaseForm implements CommandListener {

	public ScreenHost owner = null;
	public TextField descriptionField = new TextField("描述","",16,0);
	public ImageItem photoItem = new ImageItem("照片",null,ImageItem.LAYOUT_CENTER,"照片");
	public StringItem hintItem = new StringItem("","");
	public Command addCommand = new Command("增加",Command.OK,1);
	public Command photoCommand = new Command("拍照",Command.OK,3);
	public Command cancelCommand = new Command("取消",Command.BACK,4);
	/**
	 * setPhoto does not assign this field; on add it is passed as it stands, null included.
	 */
	public byte[] photoBytes = null;

	public AddMarkerForm(ScreenHost owner) {
		super("增加标记");
		this.owner = owner;
		append(descriptionField);
		append(photoItem);
		append(hintItem);
		addCommand(addCommand);
		addCommand(photoCommand);
		addCommand(cancelCommand);
		this.setCommandListener(this);
	}
	
	/**
	 * Decodes the bytes into an Image for the photo item; undecodable or null data is caught and
	 * printed, leaving the previous image shown.
	 */
	public final void setPhoto(byte[] bytes) {
		try {
			Image image = Image.createImage(new ByteArrayInputStream(bytes));
			photoItem.setImage(image);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	public final void commandAction(Command action, Displayable d) {
		if(action == addCommand) {
			AppController.getMenu().appendToTrack(this.descriptionField.getString(),photoBytes);
			AppController.pushScreen(owner);
		}else if(action == photoCommand) {
			AppController.pushScreen(new CameraScreen(this, this));
		}else if(action == cancelCommand) {
			AppController.pushScreen(owner);
		}
	}

}
