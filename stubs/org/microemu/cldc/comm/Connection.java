// Stand-in for a serial port with a GPS receiver on it: makes Connector.open("comm:PORT;...") work
// in MicroEmulator, which looks up org.microemu.cldc.<scheme>.Connection. Every port streams the
// GPS stand-in's NMEA log (gpsdevice.NmeaLog); what is written to the port is dropped.
package org.microemu.cldc.comm;

import gpsdevice.NmeaLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, CommConnection {
	private int baudRate = 19200;
	private NmeaLog input = null;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		int i = name.indexOf(";baudrate=");
		if (i != -1) {
			int end = name.indexOf(';', i + 1);
			connection.baudRate = Integer.parseInt(name.substring(i + 10, end == -1 ? name.length() : end));
		}
		return connection;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public int setBaudRate(int baudrate) {
		int old = baudRate;
		baudRate = baudrate;
		return old;
	}

	public synchronized InputStream openInputStream() throws IOException {
		if (input != null) {
			throw new IOException("input stream already open");
		}
		input = new NmeaLog();
		return input;
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public OutputStream openOutputStream() {
		return new OutputStream() {
			public void write(int b) {
			}
		};
	}

	public DataOutputStream openDataOutputStream() {
		return new DataOutputStream(openOutputStream());
	}

	public synchronized void close() {
		if (input != null) {
			input.close();
		}
	}
}
