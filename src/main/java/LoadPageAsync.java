/*
 * Loads a page on a background thread and reports the outcome through the loader's callback. It
 * passes the fetched response, a cancellation or any failure to that callback. When the response
 * carries a redirect, it may first wait the refresh delay on the loader's shared refresh lock. It
 * then follows the redirect with a GET, but only if the loaded page is still what the display
 * shows.
 */
import java.io.InterruptedIOException;
import java.util.Hashtable;

final class LoadPageAsync extends Thread {
    private HtmlBrowser loader;
    private final String url;
    private final String target;
    private final Hashtable headers;
    private final byte[] postData;

    LoadPageAsync(HtmlBrowser loader, String url, String target, Hashtable headers, byte[] postData) {
        this.loader = loader;
        this.url = url;
        this.target = target;
        this.headers = headers;
        this.postData = postData;
    }

    public final void run() {
        try {
            HttpResponse response;
            // A null result from fetch falls through to the final warning and is reported as a
            // NullPointerException.
            if ((response = this.loader.fetch(url, target, headers, this.postData))
                    != null) {
                // A cancelled fetch is reported as an InterruptedIOException instead of the
                // response, and no redirect is followed.
                if (response.cancelled) {
                    this.loader.callback.handle(
                            url, target, headers,
                            new InterruptedIOException("User cancel"));
                    return;
                }

                // The callback receives the response before any refresh handling, so it sees the
                // page even when a redirect follows.
                this.loader.callback.handle(url, target, headers, response);
                if (response.redirectUrl == null) {
                    return;
                }

                long sleepTime;
                // refreshSeconds is converted to milliseconds, so 5 gives a 5000 ms wait. Zero or
                // negative values skip the wait and go straight to the display check.
                if ((sleepTime = 1000 * response.refreshSeconds) > 0L) {
                    long t = System.currentTimeMillis();

                    // Waking before the delay has passed means the refresh was cancelled.
                    synchronized (HtmlBrowser.getRefreshLock(this.loader)) {
                        try {
                            HtmlBrowser.getRefreshLock(this.loader).wait(sleepTime);
                        } catch (InterruptedException ex) {
                            Logger.error(
                                    new StringBuffer(
                                            "LoadPageAsync thread interrupted while waiting "
                                                    + "on the refreshLock for ")
                                    .append(
                                            sleepTime)
                                    .append(
                                            "ms.")
                                    .toString());
                        }
                    }

                    if (System.currentTimeMillis() - t < sleepTime) {
                        Logger.warn(
                                "Meta-Refresh canceled.");
                        return;
                    }
                }

                BrowserWidget current;
                // The redirect applies when the display shows the page itself or a DocumentParser
                // whose first item is that page. Any other screen means the user has moved on.
                if ((current = BrowserDisplay.getInstance().getCurrent())
                        instanceof DocumentParser
                        && ((DocumentParser) current).getItem(0)
                        == response.page) {
                    this.loader.navigate(response.redirectUrl, "GET", null, null);
                    return;
                }

                if (current != response.page) {
                    Logger.warn(
                            new StringBuffer(
                                    "Ignoring refresh to ")
                            .append(
                                    response.redirectUrl)
                            .toString());
                    return;
                }

                this.loader.navigate(response.redirectUrl, "GET", null, null);
                return;
            }

            Logger.warn(
                    "loadPageAsync: loadPage returned null page");
            this.loader.callback
                    .handle(
                            url,
                            target,
                            headers,
                            new NullPointerException("No page loaded."));
            return;
        } catch (OutOfMemoryError er) {
            BrowserDisplay.getInstance().setBusy(false);
            throw er;
        } catch (Throwable t) {
            Logger.warn("Async load failed", t);
            this.loader.callback.handle(url, target, headers, t);
            return;
        }

    }
}
