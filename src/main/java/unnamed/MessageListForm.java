/*
 * Lists the messages kept in the record store as menu items and runs the read, new, reply,
 * forward, delete and check commands on them. Each record is UTF-8 text with four
 * backtick-separated fields: a contact id second, the text third and a flag fourth. The record id
 * is appended as a fifth element. messages and the on-screen items are both filled at index 0, so
 * selectedIndex addresses the matching message.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

public final class MessageListForm extends MenuScreen implements RecordListener, NetworkListener {

	public TreeNode newMessageCommand=new TreeNode("新消息");
	public TreeNode readMessageCommand=new TreeNode("阅读消息");
	public TreeNode replyCommand=new TreeNode("回复消息");
	public TreeNode forwardCommand=new TreeNode("转发消息");
	public TreeNode deleteCommand=new TreeNode("删除消息");
	public TreeNode checkNewCommand=new TreeNode("检查新消息");
	public TreeNode backCommand=new TreeNode("返回");
	public Image readIcon=null;
	public Image unreadIcon=null;
	public RecordStore store=null;
	public Vector messages=new Vector();

	public MessageListForm() {
		super("消息列表",null);

		addItem(readMessageCommand);
		addItem(newMessageCommand);
		addItem(replyCommand);
		addItem(forwardCommand);
		addItem(deleteCommand);
		addItem(checkNewCommand);
		addItem(backCommand);

		try
		{
			readIcon=Image.createImage("/res/m0.gif");
			unreadIcon=Image.createImage("/res/m1.gif");
		}
		catch(Exception e){e.printStackTrace();}

		try
		{
			store=RecordStore.openRecordStore("message",true);
			store.addRecordListener(this);
			// Enumeration order is not defined; because each record is inserted at the top, the
			// last one enumerated is shown first.
			RecordEnumeration enumer=store.enumerateRecords(null,null,false);

			while (enumer.hasNextElement())
			{
				int id=enumer.nextRecordId();

				byte[] from=store.getRecord(id);
				String line=new String(from,"UTF-8");
				Vector part=CommonUtils.splitByString(line,"`");
				part.addElement(new Integer(id));
				messages.insertElementAt(part,0);
				String who=(String)part.elementAt(1);

				ContactStore cityStore=AppController.getDataStore();
				// The sender is shown as the contact's name when known, otherwise as the raw id.
				City c=cityStore.findContact(Integer.parseInt(who));

				if (c!=null) who=c.name;
				// Flag "0" shows readIcon; any other value shows unreadIcon.
				if (((String)part.elementAt(3)).equals("0"))
					insertIconItemAt(0,0,who+":"+part.elementAt(2),null,readIcon,readIcon);
				else
					insertIconItem(0,who+":"+part.elementAt(2),null,unreadIcon,unreadIcon);
			}
		}
		catch(Exception e) {e.printStackTrace();}

		showIndex=false;
	}

	public final void onCommand(CommandSource sender) 
	{
		int index=selectedIndex;

		if (sender==backCommand)
		{
			try
			{
				// Removing the listener before closing stops recordAdded from running for this
				// form after it is left.
				store.removeRecordListener(this);
				store.closeRecordStore();
				AppController.pushScreen(AppController.canvas);
			}
			catch(Exception e){(""+"MessageForm commandAnction 1"+e).toString();}
		}
		else if (sender==newMessageCommand)
		{
			AppController.pushScreen(new MessageComposer("","","",this));
		}
		else if (sender==readMessageCommand)
		{
			try
			{
				Vector part=(Vector)messages.elementAt(index);
				// Opens the message with its sender and text, then stores flag "1" and shows the
				// matching icon. setRecord triggers recordChanged, which does nothing, so no
				// duplicate item appears.
				AppController.pushScreen(new MessageComposer((String)part.elementAt(1),"",(String)part.elementAt(2),this));
				part.setElementAt("1",3);
				byte[] to=((String)part.elementAt(0)+"`"+(String)part.elementAt(1)+"`"+(String)part.elementAt(2)
							+"`"+(String)part.elementAt(3)).getBytes("UTF-8");
				store.setRecord(((Integer)part.elementAt(4)).intValue(),to,0,to.length);
				setIcons(index,unreadIcon,unreadIcon);
			}
			catch(Exception e){(""+"MessageForm commandAnction 2"+e).toString();}
		}
		else if (sender==replyCommand)
		{
			Vector part=(Vector)messages.elementAt(index);
			// Reply fills only the second composer argument with the sender; forward, below,
			// passes only the text.
			AppController.pushScreen(new MessageComposer("",(String)part.elementAt(1),"",this));
		}
		else if (sender==forwardCommand)
		{
			Vector part=(Vector)messages.elementAt(index);
			AppController.pushScreen(new MessageComposer("","",(String)part.elementAt(2),this));
		}
		else if (sender==deleteCommand)
		{
			Vector part=(Vector)messages.elementAt(index);
			try
			{
				// The record is deleted first, so if that throws, messages and the on-screen list
				// stay unchanged and aligned.
				store.deleteRecord(((Integer)part.elementAt(4)).intValue());
				messages.removeElementAt(index);
				removeItem(index);
			}
			catch(Exception e){(""+"MessageForm commandAnction 3"+e).toString();}
		}
		else if (sender==checkNewCommand)
		{
			AppController.getInstance();
			// Runs a MessageReceiver task on the application timer with no delay.
			AppController.getTimer().schedule(new MessageReceiver(),0);
		}
	}

	public final void onResponse(HttpRequest res) {
	}

	/**
	 * Parses a newly added record the same way as the constructor and places it at the top of both
	 * messages and the screen list.
	 */
	public final void recordAdded(RecordStore store, int recordId) {
		try
		{
			byte[] from=store.getRecord(recordId);
			String line=new String(from,"UTF-8");
			Vector part=CommonUtils.splitByString(line,"`");
			part.addElement(new Integer(recordId));
			messages.insertElementAt(part,0);
			ContactStore cityStore=AppController.getDataStore();
			String who=part.elementAt(1).toString();
			City c=cityStore.findContact(Integer.parseInt(who));

			if (c!=null) who=c.name;
			if (((String)part.elementAt(3)).equals("0"))
				insertIconItem(0,who+":"+part.elementAt(2),null,readIcon,readIcon);
			else
				insertIconItem(0,who+":"+part.elementAt(2),null,unreadIcon,unreadIcon);
		}
		catch(Exception e){ (""+"MessageForm recordAdded:"+e).toString();}
	}

	public final void recordChanged(RecordStore store, int recordId) {
	}

	public final void recordDeleted(RecordStore store, int recordId) {
	}

}
