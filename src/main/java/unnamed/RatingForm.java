/*
 * Form for sending a good or bad rating with a short comment about the target id. After a
 * successful reply, or on back, it returns to returnForm, or to the main canvas when returnForm is
 * null.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class RatingForm extends BaseForm implements CommandListener, NetworkListener {

	public ChoiceGroup ratingGroup=new ChoiceGroup("评价",Choice.EXCLUSIVE);
	/**
	 * The comment field accepts at most 20 characters of any kind.
	 */
	public TextField contentField=new TextField("内容","",20,TextField.ANY);
	public Command commitCommand=new Command("评价",Command.OK,1);
	public Command backCommand=new Command("返回",Command.BACK,2);
	public ScreenHost returnForm=null;
	public int id=0;

	public RatingForm(int targetId)
	{
		super("请输入评价信息");

		returnForm=null;
		id=targetId;
		
		append(ratingGroup);
		append(contentField);

		addCommand(commitCommand);
		addCommand(backCommand);
		setCommandListener(this);

		ratingGroup.append("好评",null);
		ratingGroup.append("差评",null);
		ratingGroup.setSelectedIndex(0,true);
	}

	public final void commandAction(Command c,Displayable d)
	{
		if (c==commitCommand)
		{
			// The first choice sends 1 and the second sends -1.
			String url=ServerUrls.addAnchorCreditUrl(id,ratingGroup.getSelectedIndex()==0?1:-1,contentField.getString());
			HttpRequest req=new HttpRequest(1,url,this);
			req.retries=1;
			AppController.submitRequest(req);
		}
		else if (c==backCommand)
		{
			// Back leaves without sending anything.
			if (returnForm==null) AppController.returnToCanvas();
			else AppController.pushScreen(returnForm);
		}
	}

	public final void onResponse(HttpRequest res)
	{
		// Shows this form again and pauses half a second before moving on or showing the failure
		// tip.
		AppController.pushScreen(this);
		try{Thread.sleep(500);}catch(Exception e){}

		if (res.success)
		{
			if (returnForm==null) AppController.returnToCanvas();
			else AppController.pushScreen(returnForm);
		}
		else CommonUtils.showTipAndWait("评价失败！");
	}

}
