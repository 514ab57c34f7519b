// Stand-in for the in-app browser's UI library: a button that carries one command.
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ButtonBar extends BrowserWidget {

	public final byte type;

	/** The default button of its group, drawn with a second frame */
	private boolean isDefault = false;

	public ButtonBar(byte type) {
		this.type = type;
	}

	private Font labelFont() {
		return this.font != null ? this.font : Font.getDefaultFont();
	}

	/** Sets the text and sizes the button to it */
	public void setLabel(String text) {
		this.label = text;
		Font f = labelFont();
		setPreferredSize(f.stringWidth(text) + 8, f.getHeight() + 6);
	}

	/** The command is fired by the enter key while the button has focus */
	public void setCommand(Command command) {
		setDefaultCommand(command);
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public void paint(Graphics g) {
		g.setColor(this.bgColor);
		g.fillRect(0, 0, this.width, this.height);
		g.setColor(this.fgColor);
		if (this.focused) {
			g.drawRect(0, 0, this.width - 1, this.height - 1);
		}
		if (this.isDefault) {
			g.drawRect(2, 2, this.width - 5, this.height - 5);
		}
		if (this.label != null) {
			Font f = labelFont();
			g.setFont(f);
			g.drawString(this.label, this.width / 2, (this.height - f.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
		}
	}
}
