package org.microemu.cldc.sms;

import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS service: MicroEmulator opens "sms://number"
 * connections through this class. Each message sent is recorded in
 * {@link #sent} as {number, text} and printed instead of being sent.
 */
public class Connection implements ClosedConnection, MessageConnection {
	public static final Vector<String[]> sent = new Vector<>();
	private String address;

	public javax.microedition.io.Connection open(String url) {
		Connection conn = new Connection();
		conn.address = url.substring("sms://".length());
		return conn;
	}

	public Message newMessage(String type) {
		String number = this.address;
		return new TextMessage() {
			private String text = "";

			public String getAddress() {
				return number;
			}

			public String getPayloadText() {
				return this.text;
			}

			public void setPayloadText(String text) {
				this.text = text;
			}
		};
	}

	public void send(Message message) {
		String[] record = {message.getAddress(), ((TextMessage) message).getPayloadText()};
		sent.add(record);
		System.out.println("SMS to " + record[0] + ": " + record[1]);
	}

	public void close() {
	}
}
