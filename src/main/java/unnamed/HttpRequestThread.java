/*
 * Runs one HTTP exchange at a time on a worker thread and writes the outcome back onto the
 * HttpRequest object. submit accepts work only while busy is false: it stores the request and
 * query, then wakes the thread. run waits on this object's monitor until a request is pending or
 * the thread is stopped, calls performRequest, then clears the request and busy. performRequest
 * builds the URL, may route it through a fixed proxy, posts a multipart body when the request asks
 * for one, and fills the request's data and success fields. shutdown and quitWhenIdle both end the
 * loop.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * HTTP请求线程（与服务器通信）
 */
public final class HttpRequestThread extends Thread {
	public ApplicationBootstrap session;
	public long startTime = 0;
	private HttpRequest pendingRequest = null;
	public String query = null;

	public HttpConnection connection = null;

	/**
	 * Starts true because the constructor already holds a request. Only run clears it, after
	 * performRequest returns, and submit refuses new work until then.
	 */
	public boolean busy = true;

	public boolean stopped = false;

	public boolean quitWhenIdle = false;

	/**
	 * The first request is passed in here rather than through submit. run picks it up as soon as
	 * the thread starts.
	 */
	public HttpRequestThread(ApplicationBootstrap session, HttpRequest cmd,
			String header) {
		super();
		this.session = session;
		pendingRequest = cmd;
		query = header;
		busy = true;
		startTime = System.currentTimeMillis();
	}

	public final void run() {
		startTime = System.currentTimeMillis();
		while (!stopped) {
			synchronized (this) {
				// 被中断时继续等待
				while (true) {
					try {
						while (!stopped && pendingRequest == null) {
							wait();
						}
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					break;
				}
			}
			// This is false only when shutdown woke the thread with no work queued.
			if (pendingRequest != null) {
				performRequest(this, pendingRequest, query, session.wapProxyEnabled);
			}
			// The request object itself has already received its result fields. Only the thread's
			// reference is dropped here, and busy is released so submit can accept the next
			// request.
			pendingRequest = null;
			busy = false;
			// With quitWhenIdle set, the thread ends after finishing the current request instead
			// of waiting for another.
			if (quitWhenIdle) {
				stopped = true;
			}
		}
		stopped = true;
	}

	/**
	 * stopped is set before notifyAll so the woken thread sees it and leaves its wait loop. A
	 * request already in progress still completes first.
	 */
	public final void shutdown() {
		stopped = true;
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * The fields are written before notifyAll so run finds pendingRequest non-null when it wakes.
	 * A false return means the request was not taken, and the caller must try again later.
	 */
	public final boolean submit(HttpRequest cmd, String header) {
		if (!busy) {
			startTime = System.currentTimeMillis();
			query = header;
			pendingRequest = cmd;
			busy = true;
			synchronized (this) {
				notifyAll();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 执行一个请求
	 */
	private static void performRequest(HttpRequestThread thread,
			HttpRequest request, String query, boolean useProxy) {
		// A mode of -1 keeps the caller's proxy setting. A mode of 1 forces the proxy, and any
		// other value forces a direct connection.
		if (request.mode != -1) {
			useProxy = (request.mode == 1 ? true : false);
		}
		InputStream dis = null;
		@SuppressWarnings("unused")
		HttpConnection hcon = null;
		request.success = false;

		// Http 请求前所需要的数据
		String url = new StringBuffer("http://").append(ServerUrls.getHost())
				.append(request.url).toString();

		// The query is joined with '&' if the URL already has a '?' past position 0, otherwise
		// with '?'. For example, "/a?x=1" plus "s=2" becomes "/a?x=1&s=2".
		if (query != null) {
			if (url.indexOf("?") > 0) {
				url = new StringBuffer(url).append("&").append(query).toString();
			} else {
				url = new StringBuffer(url).append("?").append(query)
						.toString();
			}
		}
		// 对中括号进行替换

		String encodeurl = "";
		// Every '[' becomes "%5b" and every ']' becomes "%5d"; all other characters are copied
		// unchanged. For example, "rsargs[]=0" becomes "rsargs%5b%5d=0".
		for (int i = 0; i < url.length(); i++) {
			char c;
			if ((c = url.charAt(i)) == '[') {
				encodeurl = new StringBuffer(encodeurl).append("%5b").toString();

			} else if (c == ']') {
				encodeurl = new StringBuffer(encodeurl).append("%5d").toString();

			} else {
				encodeurl = new StringBuffer(encodeurl).append(c).toString();
			}
		}
		url = encodeurl;

		int posb = url.indexOf("//");
		int pose = url.indexOf("/", posb + 2);

		AppController.exitRequested = true;
		// retryCount records how far the exchange got. It is 1 before connecting, 2 once
		// connected, 3 once the response code is read, and -1 when the exchange ends.
		request.retryCount = 1;
		try {
			// Through the proxy, the fixed address takes the place of the host while the path and
			// query are kept. The real host travels in the X-Online-Host header.
			if (useProxy) {
				String proxyurl = new StringBuffer(url.substring(0, posb + 2))
						.append("10.0.0.172").append(url.substring(pose))
						.toString();
				thread.connection = (HttpConnection) Connector.open(proxyurl,
						Connector.READ_WRITE);
				thread.connection.setRequestProperty("X-Online-Host", url
						.substring(posb + 2, pose));
				thread.connection.setRequestMethod(HttpConnection.GET);
			} else {
				thread.connection = (HttpConnection) Connector.open(url,
						Connector.READ_WRITE);
			}

			AppController.exitRequested = true;
			request.retryCount = 2;
			// When isDone is true, the bytes in request.buffer are sent as a multipart POST. This
			// overrides the GET set in the proxy branch. The boundary is appended only if
			// multipartDone is still false. Content-Length must be set before the output stream
			// opens.
			if (request.isDone()) {

				if (!request.multipartDone) {
					request.writeBoundary();
				}
				thread.connection.setRequestMethod(HttpConnection.POST);
				thread.connection.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=---------------------------7d4a6d158c9");
				thread.connection.setRequestProperty("Content-Length", String
						.valueOf(request.buffer.size()));

				OutputStream os = ((OutputConnection) thread.connection)
						.openOutputStream();
				try {
					os.write(request.buffer.toByteArray());
				} finally {
					os.close();
				}

			}
			// 获取成功返回代码
			int code = thread.connection.getResponseCode();
			String name;
			// When the response carries a SESSION_ID header and the request had no query, the
			// name=value pair becomes the request queue's baseUrl.
			if ((name = thread.connection.getHeaderField("SESSION_ID")) != null) {
				String val = thread.connection.getHeaderField(name);
				if (query == null) {
					String baseUrl = new StringBuffer(name).append("=").append(
							val).toString();
					AppController.getRequestQueue().baseUrl = baseUrl;
				}
			}

			AppController.exitRequested = true;
			request.retryCount = 3;
			// On any status other than 200, data is set to the text "Response Code N" so callers
			// still get bytes. The on-screen message is skipped when request.compressed is set.
			if (code != HttpConnection.HTTP_OK) {
				@SuppressWarnings("unused")
				String MsgString = new StringBuffer("响应码错误 ").append(code) .toString();
				if (!request.compressed) {
					AppController.showMessage("响应码错误 " + code, 60);
				}
				request.success = false;
				request.data = (new StringBuffer("Response Code ").append(code).toString()).getBytes();
			} else {
				dis = ((InputConnection) thread.connection).openInputStream();
				int totalRead = 0;

				int len = (int) ((ContentConnection) thread.connection)
						.getLength();
				// If the server sends no length (0 or less), the body is read in 1024-byte chunks
				// until read returns 0 or less. Otherwise an array of exactly len bytes is filled.
				if (len <= 0) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
					final int THE_CHUNK_SIZE = 1024;
					byte[] chunk = new byte[THE_CHUNK_SIZE];
					int count;
					while ((count = dis.read(chunk, 0, chunk.length)) > 0) {
						bos.write(chunk, 0, count);
					}
					request.data = bos.toByteArray();
					request.success = true;
					bos.close();
				} else {
					byte[] data = new byte[len];
					while (totalRead != len) {
						int read = dis.read(data, totalRead, len - totalRead);
						if (read != -1) {
							totalRead += read;
						} else {
							break;
						}
					}
					request.data = data;

					// If the stream ends early, data keeps the partly filled array, but success
					// stays false.
					if (totalRead == len) {
						request.success = true;
					} else {
						request.success = false;
					}

				}
			}
		} catch (SecurityException e) {
			AppController.setNetworkOk(false);
			request.success = false;
			request.data = e.toString().getBytes();
			new StringBuffer("HttpThread ").append(e.toString()).toString();
			AppController.showMessage("网络访问已禁止", 5);
			e.printStackTrace();
		} catch (Exception e) {
			request.success = false;
			request.data = e.toString().getBytes();
			new StringBuffer("HttpThread ").append(e.toString()).toString();
			e.printStackTrace();
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The connection is closed and the field cleared whatever the outcome, so the next
			// request always opens a new connection.
			try {
				if (thread.connection != null) {
					thread.connection.close();
				}
				thread.connection = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			AppController.exitRequested = true;
			request.retryCount = -1;
		}
	}

	/**
	 * Gives milliseconds since the constructor, or since the last accepted submit, narrowed to an
	 * int.
	 */
	public final int getElapsed() {
		return (int) (System.currentTimeMillis() - startTime);
	}
}
