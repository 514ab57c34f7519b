// Stand-in for the in-app browser's UI library: the listener told how a page load goes.
import java.util.Hashtable;

public interface LoadListener {

	void onLoadProgress(String url, String method, byte notificationKind, int statusCode);

	void onLoadComplete(String url, String method, Hashtable headers, HttpResponse response);

	void onLoadFailed(String url, String method, Hashtable headers, Throwable error);
}
