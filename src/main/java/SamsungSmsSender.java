/*
 * Sends one SMS on a background thread for SamsungLightController. The same sms URL opens the
 * connection and addresses the text message, and any failure is only printed.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SamsungSmsSender extends Thread
{
  private final String number;
  private final String text;

  SamsungSmsSender(SamsungLightController ms,String number,String text)
  {
    this.number=number;
    this.text=text;
  }

  public final void run()
  {
  	MessageConnection msgcon = null;
    try {
    String url=this.number;
    msgcon = (MessageConnection)Connector.open(url);
	    final TextMessage msg= (TextMessage)msgcon.newMessage(MessageConnection.TEXT_MESSAGE);
	    msg.setAddress(this.number);
      msg.setPayloadText(text);
    msgcon.send(msg);

    } catch (Throwable t) {
    t.printStackTrace();
    } 
    // Because this comes after the catch, the connection is closed even when sending threw. It is
    // skipped only if opening never succeeded.
    if (msgcon != null) {
        try {
            msgcon.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
  }
}
