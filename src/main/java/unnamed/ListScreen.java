/*
 * Screen host that is told which City the user picked.
 */
package unnamed;

public interface ListScreen extends ScreenHost {
    public void onItemSelected(City item);
}
