/*
 * Reads from a Generic Connection Framework stream. isConnected opens the connection and its input
 * stream, read takes only bytes already available, and disconnect closes both. isReady always
 * returns false, and setListener ignores its argument.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

// 输入流读取类
public final class StreamReader implements DataChannel {
	public StreamConnection connection = null;
	public String url = null;
	public InputStream inputStream = null;

	public StreamReader(String url) {
		this.url = url;
	}

	public final void setListener(GpsFix gpsFix) {
	}

	/**
	 * Closes the stream before the connection. Each close is guarded on its own, so a failure on
	 * the stream still lets the connection close.
	 */
	public final void disconnect() {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
			inputStream = null;
		} catch (Exception exConn) {
		}
		
		try {
			if (connection != null) {
				connection.close();
			}
			connection = null;
		} catch (Exception exConn2) {
		}	
	}

	public final boolean isReady() {
		return false;
	}
	
	// 打开数据通道，成功返回 true
	public final boolean isConnected() {
		// Each call opens a new connection and stream from url. On failure it shows the error text
		// as a tip and returns false.
		String errorReport = null;
		try {
			connection = (StreamConnection) Connector.open(url);
			inputStream = connection.openInputStream();
			return true;
		} catch (IOException ex) {
			errorReport = "Note: can't connect to: " + url + " Ex:" + ex.toString();
		} catch (Exception ex) {
			errorReport = "Note: can't connect to: " + url + " Ex:" + ex.toString();
		}
		CommonUtils.showTip(errorReport,-2);
		new StringBuffer(errorReport).append("\n").toString();
		return false;
	}

	// 读取
	public final int read(byte[] buf, int size, int offset) {
		try {
			int readed = inputStream.available();
			if(readed > 0){
				if(readed > offset)
					readed = offset;
				readed = inputStream.read(buf, size, readed);
				return readed;
			}
		} catch (InterruptedIOException iioEx) {
		} catch (Exception exConn) {
			exConn.printStackTrace();
		}
		return 0;
	}
}
