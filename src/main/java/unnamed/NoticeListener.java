/*
 * A ScreenHost that can also be told to display a notice message.
 */
package unnamed;

public interface NoticeListener extends ScreenHost {
   void showNotice(String message);
}
