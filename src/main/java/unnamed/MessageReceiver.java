/*
 * As a TimerTask, it requests new messages when the settings allow it; each entry in the reply is
 * shown as a notice and stored in the message record store.
 */
package unnamed;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

// 定时向服务器请求新消息，提示用户并保存到记录库
public final class MessageReceiver extends TimerTask implements ActionListener
{
	public final void onResponse(final HttpRequest request)
	{
		try
		{
			Vector vector;

			if (request.success)
			{
				// Element 0 must be positive, but the loop then runs by size, taking three
				// elements per message from index 1; e.g. a size of 7 gives entries at 1 and 4.
				if (Integer.parseInt((String) (vector = CommonUtils.parseStringList(request.data)).elementAt(0)) > 0)
				{
					AppController.recordError("/res/message.mid");
					RecordStore recordstore = RecordStore.openRecordStore("message", true);
					try
					{
					int i = 1;
					String s;
					byte bytes[];
					ContactStore contactstore;
					UserEntry userentry;

					do
					{
						if (i >= vector.size())
						{
							break;
						}

						// The second field is a sender id; a known contact's name replaces it, but
						// only in the notice.
						s = (String) vector.elementAt(i + 1);

						if ((userentry = (contactstore = AppController.getDataStore()).findContact(Integer.parseInt(s))) != null)
						{
							s = userentry.name;
						}

						CommonUtils.showNotice("来自[ " + s + " ]的消息", (String) vector.elementAt(i + 2), 10000);
						// Stored as the three fields joined with backquotes plus a trailing 0,
						// encoded in UTF-8.
						bytes = ((String) vector.elementAt(i) + "`" + (String) vector.elementAt(i + 1) + "`" + (String) vector.elementAt(i + 2) + "`0").getBytes("UTF-8");
						recordstore.addRecord(bytes, 0, bytes.length);
						i += 3;
					}
					while (true);
					}
					finally
					{
						recordstore.closeRecordStore();
					}
				}
			}

			return;
		}
		catch (Exception ex)
		{
			new StringBuffer("MessageReciever http:").append(ex).toString();
		}
	}

	public final void run()
	{
		try
		{
			if (AppController.settings.isEnabled())
			{
				AppController.submitRequest(new HttpRequest(0L, ServerUrls.getMsgUrl(), this));
			}

			return;
		}
		catch (Exception exception)
		{
			new StringBuffer("Message Reciever run:").append(exception).toString();
		}
	}
}
