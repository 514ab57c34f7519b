/*
 * Background thread that runs HTTP requests in two concurrent slots fed from two priority stacks,
 * reusing worker threads from a TaskList pool. enqueue and enqueueAll push requests by mode and
 * wake the thread; schedule fills empty slots, starts or reuses HttpRequestThread workers, watches
 * timeouts and moves finished or failed requests to pending. refresh, the Refreshable callback
 * registered through AppController.addJob, hands pending requests to their listeners on the
 * calling thread rather than the dispatcher thread. The queues array guards the slots and stacks,
 * and the pending vector guards deliveries.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

public final class TaskDispatcher extends Thread implements Refreshable {
  /**
   * Indexed by request mode; mode 1 is served first and in arrival order, mode 0 last-in
   * first-out.
   */
  public Stack[] queues = null;
  public boolean stopRequested = false;
  public String baseUrl = null;
  public Vector pending = new Vector();
  public HttpRequest[] current = null; // 消息队列获取的数据项
  public TaskList pool = null; // 请求线程池
  public boolean wapProxyEnabled = StoreData.getBoolean("wapproxy_enable"); // 是否使用WAP代理

  /**
   * Nothing is created or started unless IS_USE_NETWORK is 0; otherwise the network is flagged
   * unavailable and queues, current and pool stay null.
   */
  public TaskDispatcher() {
    if (StoreData.getInt("IS_USE_NETWORK") == 0) {
      queues = new Stack[2];
      for (int i = 0; i < queues.length; i++) {
        queues[i] = new Stack();
      }
      AppController.addJob(this);
      current = new HttpRequest[2];
      for (int i = 0; i < 2; i++) {
        current[i] = null;
      }
      pool = new TaskList();
      this.start();
    } else {
      AppController.setNetworkOk(false);
    }
  }

  private void addToPending(HttpRequest request) {
    synchronized (pending) {
      pending.addElement(request);
    }
  }

  /**
   * Returns the retryCount of the request in slot index (0 or 1), or -1 when that slot is free.
   */
  public final int getTaskValue(int index) {
    if (current[index] == null)
      return -1;
    else {
      return current[index].retryCount;
    }
  }

  /**
   * Copies and clears pending under its lock, then calls the listeners after releasing it, so
   * listener code never runs while pending is locked.
   */
  public final void refresh() {
    // 取出待处理请求列表并逐个回调
    HttpRequest[] requests = (HttpRequest[]) null;
    synchronized (pending) {
      if (pending.size() > 0) {
        requests = new HttpRequest[pending.size()];
        pending.copyInto(requests);
      }
      pending.removeAllElements();
    }
    if (requests != null) {
      for (int i = 0; i < requests.length; i++) {
        if (requests[i].listener != null) {
          requests[i].listener.onResponse(requests[i]);
        }
      }
    }
  }

  /**
   * With bWait the caller's thread blocks: a dedicated worker outside the pool is started and
   * polled once a second, drawing a progress counter, and the listener is then called directly.
   * Without network the request is marked failed and the method returns without calling the
   * listener.
   */
  public final void submit(HttpRequest request, boolean bWait) {
    if (bWait) {
      if (!AppController.hasNetwork()) {
        request.data = "网络不可用".getBytes();
        request.success = false;
        return;
      }
      // 同步请求
      request.connection = new HttpRequestThread(this, request, baseUrl);
      request.connection.quitWhenIdle = true;
      request.connection.start();
      AppController.busy = true;
      int i = 0;
      try {
        // Leaving the loop after 30000 ms does not stop the worker; the listener just sees
        // whatever state the request is in at that point.
        while ((request.connection.isAlive())
            && (request.connection.getElapsed() < 30000)) {
          i++;
          AppController.drawBanner("数据获取中... " + i);
          Thread.sleep(1000);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      AppController.busy = false;
      if (request.listener != null) {
        request.listener.onResponse(request);
      }
    } else {
      // 异步请求
      enqueue(request);
    }
  }

  /**
   * A request is dropped when one with an equal url and the same listener object is already
   * running in a slot or waiting in the stack for its mode.
   */
  public final void enqueue(HttpRequest request) {
    if (AppController.hasNetwork()) {
      // 先检查是否有相同请求，有就不再添加
      try {
        for (int i = 0; i < current.length; i++) {
          HttpRequest temp = current[i];
          if (temp != null) {
            if ((temp.url.equals(request.url) && (temp.listener == request.listener))) {
              // 查重，查到则返回
              return;
            }
          }
        }
        synchronized (queues) {
          for (int i = 0; i < queues[request.mode].size(); i++) {
            HttpRequest temp = (HttpRequest) queues[request.mode].elementAt(i);
            if ((temp.url.equals(request.url) && (temp.listener == request.listener))) {
              // 查重，查到则返回
              return;
            }
          }
          queues[request.mode].push(request);
          // Wakes schedule from its idle wait on queues.
          queues.notifyAll();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      // Without network the listener is failed immediately on the caller's thread rather than
      // through pending.
      if (request.listener != null) {
        request.data = "网络不可用".getBytes();
        request.success = false;
        request.listener.onResponse(request);
      }
    }
  }

  /**
   * Unlike enqueue, this adds every request without the duplicate check.
   */
  public final void enqueueAll(Vector requests) {
    try {
      if (AppController.hasNetwork()) {
        // 提交进队列
        synchronized (queues) {
          for (int i = 0; i < requests.size(); i++) {
            HttpRequest temp = (HttpRequest) requests.elementAt(i);
            queues[temp.mode].push(temp);
          }
          queues.notifyAll();
        }
      } else {
        for (int i = 0; i < requests.size(); i++) {
          HttpRequest temp = (HttpRequest) requests.elementAt(i);
          if (temp.listener != null) {
            temp.data = "网络不可用".getBytes();
            temp.success = false;
            temp.listener.onResponse(temp);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Removes only the first queued request with this timestamp; requests already in a slot are not
   * searched. A removed request is failed through pending, so its listener still hears back on the
   * next refresh.
   */
  public final boolean cancel(long timestamp) {
    if (AppController.hasNetwork()) {
      synchronized (queues) {
        for (int i = 0; i < queues.length; i++)
          for (int j = 0; j < queues[i].size(); j++) {
            HttpRequest temp = (HttpRequest) queues[i].elementAt(j);
            if (temp.timestamp == timestamp) {
              queues[i].removeElementAt(j);
              if (temp.listener != null) {
                temp.success = false;
                addToPending(temp);
              }
              return true;
            }
          }
      }
    }
    return false;
  }

  /**
   * Every waiting request of this mode that has a listener is failed through pending before the
   * stack is emptied.
   */
  public final void clearQueue(int mode) {
    if (AppController.hasNetwork()) {
      synchronized (queues) {
        for (int i = 0; i < queues[mode].size(); i++) {
          HttpRequest temp = (HttpRequest) queues[mode].elementAt(i);
          if (temp.listener != null) {
            temp.success = false;
            addToPending(temp);
          }
        }
        queues[mode].removeAllElements();
      }
    }
  }

  /**
   * The 200 ms sleep gives the run loop time to see stopRequested before the pool workers are
   * released; run clears the flag again when it exits.
   */
  public final void halt() {
    try {
      stopRequested = true;
      Thread.sleep(200);
      pool.releaseAll();
      AppController.removeJob(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Throttles scheduling: while AppController.elapsedMillis() is under 400 it sleeps the remainder
   * and returns, so at 150 it sleeps 250 ms.
   */
  private void schedule() {
    if (AppController.elapsedMillis() < 400) {
      try {
        Thread.sleep(400 - AppController.elapsedMillis());
      } catch (Exception e) {
      }
      return;
    }
    synchronized (queues) {
      // 为空闲通道读取一个数据项，并检查是否有待处理的数据项
      boolean hasTask = false;
      for (int i = 0; i < 2; i++) {
        if (current[i] == null) {
          // 取一个数据项
          int j;
          // Scans from the highest mode down, so a waiting mode 1 request takes a free slot before
          // any mode 0 request.
          for (j = queues.length - 1; j >= 0; j--)
            if (queues[j].size() > 0) {
              if (j == 1) {
                current[i] = (HttpRequest) queues[j].firstElement();
                queues[j].removeElementAt(0);
              } else {
                current[i] = (HttpRequest) queues[j].pop();
              }
              current[i].success = false;
              break;
            }
          if (j < 0)
            continue;
        }
        // Reached only for occupied slots; an empty slot with nothing to take skips this through
        // continue.
        hasTask = true;
      }

      if (hasTask == false) {
        // 无待处理的数据项，等待
        try {
          // Waits up to 10 s, ended early by notifyAll in enqueue or enqueueAll, then returns so
          // the throttle and the slot fill run again.
          queues.wait(10000);
          return;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    for (int i = 0; i < 2; i++)
      if (current[i] != null) {
        if (current[i].connection == null) {
          // 数据未处理过，则放入线程池
          try {
          	// An idle pooled worker is reused through submit; otherwise a new one is started and
          	// added to the pool.
          	HttpRequestThread e = pool.nextIdle();
            if (e == null) {              
              current[i].connection = new HttpRequestThread(this,
                  current[i], baseUrl);
              current[i].connection.start();
              pool.add(current[i].connection);
            } else {
              current[i].connection = e;
              current[i].connection
                  .submit(current[i], baseUrl);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          // Counts one attempt: a request submitted with retries 1 reaches 0 here, so its first
          // timeout delivers it instead of retrying.
          current[i].retries--;
        } else {
          // 已经处理过的数据，检查其状态
          final HttpRequestThread e = current[i].connection;
          if (e.busy
              && (e.getElapsed() > current[i].timeout)) {
            // A timed-out request whose retryCount is 3 or more is left running in its slot
            // untouched.
            if (current[i].retryCount >= 3)
              continue;
            e.shutdown();
            pool.remove(e);

            if (current[i].retries > 0) {
              // Clearing only the connection makes the next pass dispatch the same request again
              // on another worker.
              current[i].connection = null;
            } else {
              // 提交给主线程
              addToPending(current[i]);
              current[i].connection = null;
              current[i] = null;
            }
          } else if (e.busy == false) {
            // An idle worker means the request finished; it is delivered through pending and the
            // slot is freed.
            addToPending(current[i]);
            current[i].connection = null;
            current[i] = null;
          }
        }
      }
    try {
      Thread.sleep(200);
    } catch (Exception e) {
    }
  }

  public final void run() {
    if (StoreData.getInt("IS_USE_NETWORK") == 0) {
      while (!stopRequested) {
        // check memory
        long mem = Runtime.getRuntime().freeMemory();
        // Below 20000 bytes of free memory no work is scheduled; it polls every 300 ms until
        // memory recovers.
        if (mem < 20000L) {
          try {
            Thread.sleep(300);
          } catch (Exception e) {
          }
          continue;
        }

        // schedule a connection
        schedule();
      }
    }
    stopRequested = false;
  }
}
