/*
 * Schedules HTTP requests. Requests wait in the two stacks inherited from RequestQueue, and tick()
 * moves them into two active slots, serving queue 1 first-in first-out and queue 0 newest first.
 * Each active request runs on an HttpFetchThread, either reused from workerPool or newly started;
 * on timeout or completion tick retries it or moves it to the pending list. The same tick then
 * empties pending and calls each listener's onResult. openConnection rebuilds a request URL,
 * optionally through proxyHost, and on BlackBerry appends the suffix chosen by applyNetworkType;
 * init must have run first, since it creates the queues and onStart creates the slots and pool.
 */
import java.io.IOException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkManager extends RequestQueue
{
    /**
     * Written into the URL in place of the real authority when openConnection uses the proxy;
     * network type 8 replaces it.
     */
    public String proxyHost = "10.0.0.172";
    /**
     * Set by onStop; while true, tick skips scheduling and dispatch but still delivers pending
     * results to listeners.
     */
    private volatile boolean stopped = false;
    public int networkType = 1;
    /**
     * Its items vector holds every HttpFetchThread started by tick; null until onStart, which
     * relies on that null to run its setup only once.
     */
    private HotKeyList workerPool = null;
    /**
     * Read from the "wapproxy_enable" preference; together with a default port it makes
     * openConnection route through proxyHost.
     */
    public volatile boolean wapProxyEnabled;

    /**
     * Only on BlackBerry: sets the shared ServerApi.emptyHost suffix that openConnection appends
     * to every URL, and type 8 also changes proxyHost. A type outside 0 to 10 leaves both
     * unchanged, and type 0 gives an empty suffix.
     */
    public final void applyNetworkType(int type) {
        if (GameApp.isBlackBerry())
            switch (type) {
                case 9:
                    ServerApi.emptyHost = ";deviceside=true";
                    return;
                case 10:
                    ServerApi.emptyHost = ";deviceside=true;interface=wifi";
                    return;
                case 0:
                    ServerApi.emptyHost = "";
                    return;
                case 1:
                    ServerApi.emptyHost = ";deviceside=true;apn=cmnet";
                    return;
                case 2:
                    ServerApi.emptyHost = ";deviceside=true;WapGatewayAPN=cmwap;WapGatewayIP=10.0.0.172;WapGatewayPort=9201";
                    return;
                case 3:
                    ServerApi.emptyHost = ";deviceside=true;apn=uninet";
                    return;
                case 4:
                    ServerApi.emptyHost = ";deviceside=true;WapGatewayAPN=uniwap;WapGatewayIP=10.0.0.172";
                    return;
                case 5:
                    ServerApi.emptyHost = ";deviceside=true;apn=3gnet";
                    return;
                case 6:
                    ServerApi.emptyHost = ";deviceside=true;WapGatewayAPN=3gwap;WapGatewayIP=10.0.0.172";
                    return;
                case 7:
                    ServerApi.emptyHost = ";deviceside=true;apn=ctnet";
                    return;
                case 8:
                    proxyHost = "10.0.0.200";
                    ServerApi.emptyHost = ";deviceside=true;WapGatewayAPN=ctwap;WapGatewayIP=10.0.0.200";
                    return;
            }
    }

    public NetworkManager()
    {
        new Registry();
        wapProxyEnabled = (PrefsCache.getBool("wapproxy_enable"));
        // init runs only when this preference is 0; otherwise queues and slots stay null and the
        // network is marked unavailable, so submit answers each request with an immediate failure
        // callback instead of queuing it.
        if (PrefsCache.getInt("IS_USE_NETWORK") == 0)
            init();
        else
            GameApp.setNetworkAvailable(false);
        // Runs whether or not init ran; with no saved "nettype" the default 0 yields an empty
        // suffix.
        applyNetworkType(GameApp.getIntSetting("nettype", 0));
    }

    public final HttpConnection openConnection(String url, boolean isSid) throws IOException {
        UrlParser urlParser = new UrlParser(url);
        boolean useProxy = false;
        // The proxy applies only to an empty or "80" port with the preference on; a URL on port
        // 8080 is opened directly.
        if (((urlParser.port.equals("")) || (urlParser.port.equals("80"))) && (wapProxyEnabled))
            useProxy = true;
        StringBuffer urlBuffer = new StringBuffer();
        // The parser's host field forms the part before "://"; the part after it is proxyHost when
        // proxying, otherwise the parser's scheme field.
        urlBuffer.append(urlParser.host).append("://");
        if (useProxy)
            urlBuffer.append(proxyHost);
        else
            urlBuffer.append(urlParser.scheme);
        // A port is written only when it is non-empty and not 80, so an explicit ":80" is dropped
        // from the rebuilt URL.
        if ((!urlParser.port.equals("")) && (!urlParser.port.equals("80")))
            urlBuffer.append(':').append(urlParser.port);
        urlBuffer.append(urlParser.path);
        // Parameters are re-joined as first=second pairs with '&' between them, in parser order,
        // with no encoding applied here.
        if (urlParser.params.size() > 0) {
            urlBuffer.append('?');
            for (int i = 0; i < urlParser.params.size(); i++) {
                ObjectPair param = (ObjectPair)urlParser.params.elementAt(i);
                if (i != 0)
                    urlBuffer.append('&');
                urlBuffer.append(param.first).append('=').append(param.second);
            }
        }
        // The connection suffix goes after the query string, which is where Connector.open expects
        // these BlackBerry options.
        if (GameApp.isBlackBerry())
            urlBuffer.append(ServerApi.emptyHost);
        HttpConnection httpConn = (HttpConnection)Connector.open(urlBuffer.toString(), Connector.READ_WRITE);
        // Because the URL now names proxyHost, the parser's scheme field is carried in this header
        // instead.
        if (useProxy)
            httpConn.setRequestProperty("X-Online-Host", urlParser.scheme);
        return httpConn;
    }

    /**
     * Every request made through this manager is a StreamRequest placed in queue slot 1.
     */
    public final Request createRequest(long id, ResponseListener listener) {
        return new StreamRequest(id, listener);
    }

    /**
     * Only sets the flag; running threads are stopped by shutdown, not here.
     */
    public final void onStop() {
        stopped = true;
    }

    /**
     * Called from each init; the workerPool null check keeps repeated calls from discarding the
     * current slots and threads.
     */
    public final void onStart() {
        if (workerPool == null) {
            this.slots = new Request[2];
            for (int i = 0; i < 2; i++)
                slots[i] = null;
            workerPool = new HotKeyList();
        }
    }

    public final void tick() {
        try {
            if (!stopped) {
                try {
                    // Phase one fills each empty slot. Queues are scanned from the highest index
                    // down, so queue 1 is served before queue 0.
                    for (int i = 0; i < 2; i++) {
                        if (slots[i] == null) {
                            boolean taken = false;
                            for (int j = queues.length - 1; j >= 0; j--) {
                                if (queues[j].size() > 0) {
                                    // Queue access is bracketed by monitor.throttle() and clearing
                                    // monitor.busy.
                                    monitor.throttle();
                                    // queue 1 is served first-in first-out, the other last-in first-out
                                    if (j == 1) {
                                        slots[i] = (Request)queues[j].firstElement();
                                        queues[j].removeElementAt(0);
                                        slots[i].sent = false;
                                        taken = true;
                                    } else {
                                        // A request popped from queue 0 that has a non-null url is
                                        // accepted only by slot 0. For slot 1 it is pushed back,
                                        // the slot stays empty and the scan moves to the next
                                        // lower queue.
                                        slots[i] = (Request)queues[j].pop();
                                        if ((slots[i].url != null) && (i != 0)) {
                                            queues[j].push(slots[i]);
                                            slots[i] = null;
                                        } else {
                                            slots[i].sent = false;
                                            taken = true;
                                        }
                                    }
                                    monitor.busy = false;
                                    if (taken)
                                        break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    GameApp.hookResume();
                }
                try {
                    // Phase two drives each active request: it attaches a worker if none is
                    // attached, otherwise it checks for timeout or completion.
                    for (int i = 0; i < 2; i++) {
                        if (slots[i] != null) {
                            HotKeyList pool = this.workerPool;
                            if (((StreamRequest)slots[i]).worker == null) {
                                try {
                                    HttpFetchThread reusable = null;
                                    // The first pooled thread whose isIdle() returns false is
                                    // reused and given the request through submit; when none
                                    // qualifies, a new thread is started at priority 1 and added
                                    // to the pool.
                                    for (int k = 0; k < pool.items.size(); k++) {
                                        HttpFetchThread thread = (HttpFetchThread)pool.items.elementAt(k);
                                        if (!thread.isIdle()) {
                                            reusable = thread;
                                            break;
                                        }
                                    }
                                    if (reusable == null) {
                                        ((StreamRequest)slots[i]).worker = new HttpFetchThread(this, slots[i]);
                                        ((StreamRequest)slots[i]).worker.setPriority(1);
                                        ((StreamRequest)slots[i]).worker.start();
                                        HttpFetchThread started = ((StreamRequest)slots[i]).worker;
                                        pool.items.addElement(started);
                                    } else {
                                        ((StreamRequest)slots[i]).worker = reusable;
                                        reusable.submit((StreamRequest)slots[i]);
                                    }
                                } catch (Exception e) {
                                    GameApp.hookResume();
                                }
                                // Each dispatch uses one retry. With the default 2, the first
                                // dispatch leaves 1, so a timeout retries; the second leaves 0, so
                                // the next timeout delivers the request to pending. That gives two
                                // attempts in all.
                                slots[i].retryCount -= 1;
                            } else {
                                HttpFetchThread worker = ((StreamRequest)slots[i]).worker;
                                // Timeout: isIdle() is true and the worker's elapsed time exceeds
                                // timeoutMillis (60000 by default). The thread is stopped and
                                // dropped from the pool, so a retry gets a fresh one.
                                if (worker.isIdle() && worker.getElapsedTime() > slots[i].timeoutMillis) {
                                    worker.requestStop();
                                    pool.items.removeElement(worker);
                                    if (slots[i].retryCount > 0) {
                                        slots[i].resetState();
                                        ((StreamRequest)slots[i]).worker = null;
                                    } else {
                                        addToPending(slots[i]);
                                        ((StreamRequest)slots[i]).worker = null;
                                        slots[i] = null;
                                    }
                                } else if (!worker.isIdle()) {
                                    Request request = slots[i];
                                    if (request.requeueFlag == -1) {
                                        request.retryCount += 1;
                                        slots[i].resetState();
                                        ((StreamRequest)slots[i]).worker = null;
                                    } else {
                                        addToPending(request);
                                        ((StreamRequest)slots[i]).worker = null;
                                        slots[i] = null;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    GameApp.hookResume();
                }
            }
            // Phase three runs even when stopped. Pending is copied and cleared under its lock,
            // and listeners run after the lock is released, so a request added during a callback
            // is delivered on the next tick.
            Request[] finished = null;
            if (this.pending.size() > 0) {
                synchronized (this.pending) {
                    finished = new Request[this.pending.size()];
                    this.pending.copyInto(finished);
                    this.pending.removeAllElements();
                }
            }
            if (finished != null) {
                for (int i = 0; i < finished.length; i++) {
                    // Requests without a listener are dropped. Each callback has its own catch, so
                    // one failing listener does not stop delivery to the rest.
                    if ((finished[i] != null) && (finished[i].listener != null)) {
                        try {
                            finished[i].listener.onResult(finished[i]);
                        } catch (Exception e) {
                            GameApp.hookResume();
                        }
                    }
                }
            }
        } catch (Exception e) {
            GameApp.hookResume();
        }
    }

    /**
     * stop() sets the stopped flag first, so tick no longer dispatches. After a 200 ms pause each
     * pooled thread is asked to stop and the pool is emptied; queues and slots keep their
     * contents.
     */
    public final void shutdown()
    {
        try
        {
            stop();
            Thread.sleep(200L);
            if (this.workerPool != null)
            {
                HotKeyList pool = this.workerPool;
                for (int i = 0; i < pool.items.size(); i++)
                {
                    HttpFetchThread t = (HttpFetchThread)pool.items.elementAt(i);
                    t.requestStop();
                }
                pool.items.removeAllElements();
            }
        }
        catch (Exception e)
        {
            GameApp.hookResume();
        }
    }

    public final void setName(String name)
    {
        // Adds the "PHPSESSID=" prefix unless the name already starts with "PHPSESSID", so "abc"
        // becomes "PHPSESSID=abc". A null name throws NullPointerException.
        if (!name.startsWith("PHPSESSID"))
            name = new StringBuffer("PHPSESSID=").append(name).toString();
        super.setName(name);
    }
}
