/*
 * Runs HTTP requests for a NetworkManager on a background thread, one Request at a time. run
 * blocks until submit hands over a task or requestStop is called. A task without a url becomes an
 * API call in fetchWithRetry, which sends the session token in the query or in a POST body and
 * retries when the response cannot be parsed. A task with a url is downloaded in chunks into its
 * handler while a progress bar is shown. Both paths report through the task's sent, errorMessage,
 * requeueFlag and priority fields, and close and clear the shared connection field in a finally
 * block.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class HttpFetchThread extends Thread {
	
	private NetworkManager source;
	
	private long startTime = 0;
	private Request task = null;
	
	private HttpConnection connection = null;
	/**
	 * Set to true at construction and by submit, and back to false after the task finishes; submit
	 * accepts work only while it is false.
	 */
	private boolean idle = true;
	
	/**
	 * volatile so that a stop requested from another thread is seen by this loop.
	 */
	private volatile boolean stopped = false;
	private boolean active = false;
	
	public HttpFetchThread(NetworkManager source, Request task) {
		super("1_" + threadCount++);
		this.source = source;
		this.task = task;
		idle = true;
		startTime = GameApp.startMillis;
	}

	public final void run() {
		GameApp.addThread();
		startTime = GameApp.startMillis;
		while (true) {
			// Checked at the start of each pass; a stop that wakes the wait with no task falls
			// through to clearing state and ends here on the next pass.
			if (stopped) {
				stopped = true;
				GameApp.removeThread();
				return;
			}
			// wait for a task or a stop request; retry the wait after an exception
			while (true) {
				try {
					// The condition is checked again after every wake-up, because notify() is sent
					// both for a new task and for requestStop().
					synchronized (this) {
						while (!stopped && task == null) {
							wait();
						}
					}
					break;
				} catch (Exception ex) {
					GameApp.hookResume();
				}
			}
			if (task != null) {
				boolean wapProxyEnabled = this.source.wapProxyEnabled;
				// lastIndex -1 keeps the manager's proxy setting, 1 forces the WAP proxy and any
				// other value turns it off.
				if (task.lastIndex != -1)
					wapProxyEnabled = task.lastIndex == 1 ? true : false;

				if (task.url == null)
					fetchWithRetry(this, task, wapProxyEnabled, source.proxyHost);
				else {						
					ProgressBar mainProgressBar;
					(mainProgressBar = new ProgressBar()).setBoundsRect(0, 0, GameApp.getScreenWidth(), ProgressBar.font.getHeight());
					mainProgressBar.setValue(0);
					GameApp.mainPage.post(new ShowLogTask(mainProgressBar));
					InputStream httpReader = null;

					int i = 0;
					StringBuffer httpURL = new StringBuffer();
					task.sent = false;

					httpURL.append(task.url);

					// A query parameter is added when the URL has none, so ServerApi.emptyHost is
					// appended after a query string.
					if (GameApp.isBlackBerry()) {
						if (task.url.indexOf('?') < 0)
							httpURL.append("?QEQ__QEQ__QEQ=1");

						httpURL.append(ServerApi.emptyHost);
					}

					GameApp.restartDisplay();
					// priority records the stage reached: 1 before connecting, 2 once connected, 3
					// after the response code, and -1 when finished.
					task.priority = 1;

					try {
						// A URL over 1024 characters fails the task without opening a connection.
						if (httpURL.length() > 1024) {
							task.sent = false;
							task.errorMessage = "数据太大，不能处理！";
						} else {
							connection = (HttpConnection) Connector.open(httpURL
									.toString(), Connector.READ_WRITE);
							if (wapProxyEnabled) {
								// When routed through the WAP proxy, the X-Online-Host header
								// names the real server.
								connection.setRequestProperty("X-Online-Host",
										ServerApi.getServerHost());
							}
							GameApp.restartDisplay();
							task.priority = 2;
							connection.setRequestMethod(HttpConnection.GET);
							int responseCode = connection.getResponseCode();
							GameApp.restartDisplay();
							task.priority = 3;

							if (responseCode == 400) {
								// After a 400, requeueFlag becomes -1 if it was 0 and 400
								// otherwise.
								if (task.requeueFlag == 0) {
									task.requeueFlag = -1;
								} else {
									task.requeueFlag = responseCode;
								}
								task.sent = false;
								task.errorMessage = "请求错误！";
							} else {
								if (responseCode == HttpConnection.HTTP_OK) {
									task.requeueFlag = responseCode;
									httpReader = ((InputConnection) connection)
											.openInputStream();
									int contentLength;
									if ((contentLength = (int) ((ContentConnection) connection)
											.getLength()) > 0) {
										mainProgressBar.setMaxValue(contentLength);
										int received = 0;
										int numRead = 0;
										byte pkt[] = new byte[65536];
										long timeout = System.currentTimeMillis();
										// The loop stops at the announced length, at end of
										// stream, or after 120 s with no data, because timeout
										// restarts after each successful read.
										while (received != contentLength && numRead != -1
												&& System.currentTimeMillis() - timeout < 1000 * 120) {
											if ((numRead = httpReader.read(pkt)) > 0) {
												timeout = System
														.currentTimeMillis();
												task.handler.writeBytes(pkt,0,numRead);
												mainProgressBar.setValue(received);
												received += numRead;
											}
											Thread.sleep(50);
										}
										// A body shorter than the announced length counts as
										// failed.
										if (received == contentLength) {
											task.sent = true;
										} else {
											task.sent = false;
										}
									} else { // length unknown: read until the stream ends
										i = 0;
										byte[] pkt = new byte[65536];
										long time = System.currentTimeMillis();
										// Without a length, the stream is read until read returns
										// 0 or -1, and time is reset after every chunk.
										while ((i = httpReader.read(pkt, 0,
												65536)) > 0
												&& System.currentTimeMillis()
														- time < 1000 * 120) {
											Thread.sleep(50);
											time = System.currentTimeMillis();
											task.handler.writeBytes(pkt,0,i);
										}

										// Success means the loop ended within task.timeoutMillis
										// of the last chunk.
										if (System.currentTimeMillis() - time < task.timeoutMillis) {
											task.sent = true;
										} else {
											task.sent = false;
										}
									}
								} else {
									task.requeueFlag = responseCode;
									String errorMessage = "响应码错误 "
											+ responseCode;
									GameApp.hookStop();
									task.sent = false;
									task.errorMessage = "Response Code "
											+ responseCode;
								}
							}
						} // end if if (httpURL.length() > 1024) else
					} catch (final SecurityException sE) {
						// A SecurityException marks the network unavailable app-wide and shows a
						// timed notice.
						GameApp.setNetworkAvailable(false);
						task.sent = false;
						task.errorMessage = sE.toString();
						GameApp.showMessageTimed("网络访问已禁止",5);
					} catch (final Exception ex) {
						task.sent = false;
						task.errorMessage = ex.toString();
						GameApp.hookResume();
					} catch (final Throwable trbl) {
						System.out.println(trbl.toString());
						GameApp.hookResume();
						trbl.printStackTrace();
						System.gc();
					} finally {
						try {
							if (httpReader != null) {
								httpReader.close();
							}
						} catch (final Exception exio) {
							GameApp.hookResume();
						}

						try {
							if (connection != null) {
								((Connection) connection).close();
							}
							connection = null;
						} catch (final Exception exio) {
							GameApp.hookResume();
						}
						GameApp.restartDisplay();
						task.priority = -1;
						// Removal of the bar is posted to the main page, just as its display was.
						GameApp.mainPage.post(new RemoveLogTask(mainProgressBar));
					}

				}
			}
			// Clearing the task and idle lets submit accept the next request.
			task = null;
			idle = false;
		}
	}

	public final void requestStop() {
		// stopped is set before notify, so the woken wait loop sees it and stops waiting.
		stopped = true;
		synchronized (this) {
			notify();
		}
	}

	public final boolean submit(Request task) {
		if (idle) {
			return false;
		}
		// Restarting startTime makes getElapsedTime measure the new task; notify wakes run from
		// its wait.
		startTime = GameApp.startMillis;
		this.task = task;
		idle = true;
		synchronized (this) {
			notify();
		}
		return true;
	}

	public final boolean isIdle() {
		return idle;
	}

	private static void fetchWithRetry(HttpFetchThread instance,
				Request task, boolean wapProxyEnabled, String proxyHost) {
		boolean needsRetry = false;
		long requestStart = System.currentTimeMillis();
		InputStream httpReader = null;
		StringBuffer httpURL = new StringBuffer();
		task.sent = false;
		boolean sent = false;
		
		httpURL.append("http://");
		
		if (wapProxyEnabled) {
			httpURL.append(proxyHost);
		} else {
			httpURL.append(ServerApi.getServerHost());
		}

		final String netManagerData = instance.source.getName();
		httpURL.append(ServerApi.apiPath);
		httpURL.append("?type=1");
		String req = task.getSessionToken();
		// A token under 900 characters goes in the URL, and sent records that; a longer one can
		// only go as a POST body.
		if (req.length() < 900) {
			sent = true;
			httpURL.append("&req=").append(req);
		}
		if (netManagerData != null && !netManagerData.equals(""))
			httpURL.append('&').append(netManagerData);

		if (GameApp.isBlackBerry()) {
			httpURL.append(ServerApi.emptyHost);
		}

		GameApp.restartDisplay();
		task.priority = 1;

		try {
			if (httpURL.length() > 1024) {
				task.sent = false;
				task.errorMessage = "数据太大，不能处理！";
			} else {
				instance.connection = (HttpConnection) Connector.open(httpURL.toString(), Connector.READ_WRITE);
				if (wapProxyEnabled)
					instance.connection.setRequestProperty("X-Online-Host", ServerApi.getServerHost());
				GameApp.restartDisplay();
				task.priority = 2;
				// the request goes in the body when it did not fit into the URL and POST is not known to fail
				if ((instance.source.networkType == 0
				|| instance.source.networkType == 1)
				&& !sent) {

					try {
						instance.connection.setRequestMethod(HttpConnection.POST);
						OutputStream os = ((OutputConnection) instance.connection).openOutputStream();
						int offset = 0;
						byte[] reqData = req.getBytes("US-ASCII");
						while (offset < reqData.length) {
							// The body is written in 8192-byte chunks with 100 ms pauses; a
							// 20000-byte token is written as 8192, 8192 and 3616 bytes, and
							// onValue gets 8192 each time.
							os.write(reqData, offset, reqData.length > offset + 8192 ? 8192 : reqData.length - offset);
							offset += 8192;
							task.onValue(8192);
							if (offset < reqData.length)
								Thread.sleep(100);
						}
						os.close();
						instance.source.networkType = 1;
					} catch (Exception ex) {
						instance.source.networkType = -1;
						throw ex;
					}
				} else {
					instance.connection.setRequestMethod(HttpConnection.GET);
				}

				int responseCode = instance.connection.getResponseCode();
				GameApp.restartDisplay();
				task.priority = 3;

				if (responseCode == HttpConnection.HTTP_BAD_REQUEST) {
					if (task.requeueFlag == 0) {
						task.requeueFlag = -1;
					} else {
						task.requeueFlag = responseCode;
					}
					// A 400 for a request carried in the URL also sets networkType to -1.
					if (sent)
						instance.source.networkType = -1;
					task.sent = false;
					task.errorMessage = "请求错误！";
				} else if (responseCode == HttpConnection.HTTP_OK) {
					task.requeueFlag = responseCode;
					httpReader = ((InputConnection) instance.connection).openInputStream();
					int contentLength = (int) ((ContentConnection) instance.connection).getLength();
					if (contentLength > 0) {
						int received=0,numRead=0;
						// The buffer holds at most 64 KiB, or the body length if smaller, and each
						// read asks for no more than what remains.
						byte pkt []= new byte[contentLength < 65536 ? contentLength : 65536];
						ByteArrayOutputStream receivedBytes = new ByteArrayOutputStream(pkt.length);
						while (received != contentLength && numRead != -1 &&
								(System.currentTimeMillis()-requestStart) < task.timeoutMillis ) {
							int toRead = contentLength - received < pkt.length ? contentLength - received : pkt.length;
							numRead = httpReader.read(pkt,0,toRead);
							if (numRead > 0) {
								receivedBytes.write(pkt,0,numRead);
								received+=numRead;
							}
							Thread.sleep(50);
						}
						// An unparseable body asks for a retry whether or not it arrived complete;
						// otherwise sent shows whether the full length was read.
						if(!task.parseResponse(receivedBytes.toByteArray())){
							needsRetry=true;
						} else if(received==contentLength) {
							task.sent = true;
						} else {
							task.sent = false;
						}
						receivedBytes.close();
						
					} else { // length unknown: read until the stream ends
						int byteGot = 0;
						byte[] pkt = new byte[1024];
						ByteArrayOutputStream fetchedBytes = new ByteArrayOutputStream(
								1024);
						while ((byteGot = httpReader.read(pkt, 0, 1024)) > 0
								&& System.currentTimeMillis() - requestStart < task.timeoutMillis) {
							Thread.sleep(50);
							fetchedBytes.write(pkt, 0, byteGot);
						}
						if(!task.parseResponse(fetchedBytes.toByteArray())){
							needsRetry=true;
						} else if (System.currentTimeMillis() - requestStart < task.timeoutMillis) {
							task.sent = true;
						} else {
							task.sent = false;
						}
						fetchedBytes.close();
					}
				} else {
					task.requeueFlag = responseCode;
					String errorMessage = "响应码错误 "+responseCode;
					GameApp.hookStop();
					task.sent = false;
					task.errorMessage = "Response Code "+responseCode;
				}
			}
		
		} catch (final SecurityException sE) {
			GameApp.setNetworkAvailable(false);
			task.sent = false;
			task.errorMessage = sE.toString();
			GameApp.showMessageTimed("网络访问已禁止",5);
		} catch (final Exception ex) {
			task.sent = false;
			task.errorMessage = ex.toString();
			GameApp.hookResume();
		} catch (final Throwable trbl) {
			System.out.println(trbl.toString());
			GameApp.hookResume();
			trbl.printStackTrace();
			System.gc();
		} finally {
			try {
				if (httpReader != null) {
					httpReader.close();
				}
			} catch (final Exception exio) {
				GameApp.hookResume();
			}

			try {
				if (instance.connection != null) {
					((Connection) instance.connection).close();
				}
				instance.connection = null;
			} catch (final Exception exio) {
				GameApp.hookResume();
			}
			GameApp.restartDisplay();
			// During a retry, priority keeps its stage, so -1 is set only when no further attempt
			// follows.
			if (!needsRetry)
				task.priority = -1;
		}
		try {
			// The attempt is repeated while retryCount is not negative: starting at 2, retries run
			// at 2, 1 and 0, which gives up to four attempts in total.
			if (needsRetry && System.currentTimeMillis() - requestStart < task.timeoutMillis
			&& task.retryCount >= 0 && !GameApp.exiting) {
				try {
					Thread.sleep(1000);
				} catch (Exception ee) {
				}
				task.retryCount--;
				// Each retry recurses with a new requestStart and a new connection, since the
				// previous one was closed in the finally block.
				fetchWithRetry(instance, task, wapProxyEnabled, proxyHost);
			}
		} catch (final Exception ex) {
			GameApp.hookResume();
		} catch (final Throwable trbl) {
			GameApp.hookResume();
		}

	}
	
	public final int getElapsedTime() {
		// Milliseconds since construction, run start or the last submit, measured on
		// GameApp.startMillis.
		return (int) (GameApp.startMillis - startTime);
	}

	/**
	 * Used to number thread names in creation order: "1_0", "1_1" and so on.
	 */
	private static int threadCount = 0;
}
