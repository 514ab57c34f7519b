// Stand-in for the SMS radio: makes Connector.open("sms://+number") work in MicroEmulator, which
// looks up org.microemu.cldc.<scheme>.Connection. A sent text message is printed to stdout.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
	private String address = null;
	private boolean closed = false;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("message type not supported: " + type);
		}
		Text message = new Text();
		message.setAddress(address);
		return message;
	}

	public void send(Message message) throws IOException {
		if (closed) {
			throw new IOException("connection closed");
		}
		if (message.getAddress() == null) {
			throw new IllegalArgumentException("no address");
		}
		System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
	}

	public void close() {
		closed = true;
	}

	private static final class Text implements TextMessage {
		private String address;
		private String text;

		public void setAddress(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}

		public String getPayloadText() {
			return text;
		}
	}
}
