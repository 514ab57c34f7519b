/**
 * A platform control that can also be shown, hidden and activated.
 */
public interface ScreenControl extends PlatformControl {
	public void show();

	public void hide();

	public void setActive(boolean val);

}
