/*
 * Base for a request scheduler. init creates one Stack per Request.slot value and registers the
 * queue for updates; the subclass allocates two active slots in onStart and drives them in its
 * tick. submit rejects duplicates already queued or active, while removeById and clearPriority
 * withdraw queued requests and report them through pending. The subclass then delivers pending to
 * the listeners. When the network is unavailable, submit, removeById and clearPriority return
 * before touching the queues.
 */
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public abstract class RequestQueue implements Ticker
{
    /**
     * Queue access is bracketed by throttle() and clearing busy.
     */
    public volatile FrameLimiter monitor = new FrameLimiter();
    /**
     * Indexed by Request.slot; null until init.
     */
    public Stack[] queues = null;
    public Request[] slots = null;
    /**
     * Results awaiting delivery; filled through addToPending and drained by the subclass, both
     * synchronized on this vector.
     */
    public Vector pending;
    String name;

    public abstract Request createRequest(long l, ResponseListener response);

    /**
     * Returns false only for a duplicate, and true when queued, when the network is unavailable
     * (the listener is then called at once with sent false and an error message), or when an
     * exception was swallowed.
     */
    public boolean submit(Request request)
    {
        if (!GameApp.isNetworkAvailable())
        {
            if (request.listener != null)
            {
                request.sent = false;
                request.errorMessage = "\u7f51\u7edc\u4e0d\u53ef\u7528";
                request.listener.onResult(request);
            }
            return true;
        }
        try
        {
            for (int i = 0; i < slots.length; i++) {
                if (request.isSameRequest(slots[i]))
                    return false;
            }
            monitor.throttle();
            // Only the queue matching the request's slot is searched, so the same request in the
            // other queue is not detected.
            for (int i = 0; i < queues[request.slot].size(); i++)
            {
                if (request.isSameRequest((Request)queues[request.slot].elementAt(i)))
                {
                    monitor.busy = false;
                    return false;
                }
            }
            queues[request.slot].push(request);
            monitor.busy = false;
        }
        catch (Exception e)
        {
            GameApp.hookResume();
        }
        return true;
    }

    /**
     * Removes the first queued request with this id and hands it to pending with sent false when
     * it has a listener; active slots are not searched.
     */
    public boolean removeById(long id)
    {
        if (!GameApp.isNetworkAvailable())
            return false;
        monitor.throttle();
        for (int i = 0; i < queues.length; i++)
            for (int j = 0; j < queues[i].size(); j++)
            {
                Request request = (Request)queues[i].elementAt(j);
                if (request.id != id)
                    continue;
                queues[i].removeElementAt(j);
                if (request.listener != null)
                {
                    request.sent = false;
                    addToPending(request);
                }
                monitor.busy = false;
                return true;
            }
        monitor.busy = false;
        return false;
    }

    /**
     * The argument is a queue index, so values beyond 1 throw. The queue is copied and emptied
     * while the monitor is held, and listeners are notified through pending afterwards.
     */
    public void clearPriority(int priority)
    {
        if (!GameApp.isNetworkAvailable())
            return;
        if (queues[priority].size() <= 0)
            return;
        monitor.throttle();
        Request[] requests = new Request[queues[priority].size()];
        for (int i = 0; i < queues[priority].size(); i++)
            requests[i] = (Request)queues[priority].elementAt(i);
        queues[priority].removeAllElements();
        monitor.busy = false;
        for (int i = 0; i < requests.length; i++)
        {
            Request request = requests[i];
            if (request.listener != null)
            {
                request.sent = false;
                addToPending(request);
            }
        }
        return;
    }

    public boolean hasPending()
    {
        if (pending.size() > 0)
            return true;
        if (slots != null)
        {
            // An active slot counts as pending work before the queues are checked.
            for (int i = 0; i < 2; i++)
                if (slots[i] != null)
                    return true;
        }
        monitor.throttle();
        if (queues != null)
        {
            for (int i = 0; i < queues.length; i++)
            {
                if ((queues[i] == null) || (queues[i].size() <= 0))
                    continue;
                monitor.busy = false;
                return true;
            }
        }
        monitor.busy = false;
        return false;
    }

    public void init()
    {
        // Queues are created and the queue registered only once; onStart runs on every call.
        if (queues == null)
        {
            queues = new Stack[2];
            for (int i = 0; i < queues.length; i++)
                queues[i] = new Stack();
            GameApp.registerUpdatable(this);
        }
        onStart();
    }

    public abstract void onStart();

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public int getPriorityOf(int slot)
    {
        // Returns -1 for an empty slot.
        Request request = slots[slot];
        if (request == null)
            return -1;
        return request.priority;
    }

    public abstract void onStop();

    public abstract void shutdown();

    public RequestQueue()
    {
        new Hashtable();
        pending = new Vector();
        name = null;
    }

    public void stop()
    {
        GameApp.registerUpdatableLater(this);
        onStop();
    }

    public void addToPending(Request request)
    {
        // Shares its lock with the drain in NetworkManager.tick, so a request is never lost
        // between the copy and the clear.
        synchronized (pending) {
            pending.addElement(request);
        }
    }
}
