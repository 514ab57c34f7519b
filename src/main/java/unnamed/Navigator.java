/*
 * Declares the operations of a route list panel: adding Route entries with titles, getting the
 * current route, messages and hints, visibility, init/refresh/clear, and a RoutePlanScreen
 * listener.
 */
package unnamed;

public interface Navigator extends Panel  {
    public void showMessage(String item);
    public void addEntry(Route row,String title);
    public Route getCurrent();
    public void setVisible(boolean visible);
    public void init();
    public void refresh();
    public void setHint(String message);
    public void clear();
    public void setListener(RoutePlanScreen listener);
}
