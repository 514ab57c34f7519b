package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class TrackingListScreen extends ContainerForm implements UserSelectListener{
	public MenuItem addFriendCmd =new MenuItem("从好友中添加目标");
	public MenuItem addActiveCmd =new MenuItem("从活跃用户中添加目标");
	public MenuItem lockCmd =new MenuItem("锁定到目标");
	public MenuItem removeCmd =new MenuItem("移除目标");
	public MenuItem intervalCmd =new MenuItem("设定追踪间隔");
	public MenuItem backCmd =new MenuItem("返回");
	public Image lockIcon=null;
	public Hashtable markers=null;
	public GpsSubscriber subscriber=null;
	public TrackingListScreen (Hashtable mark,GpsSubscriber gps)
	{
		super("追踪列表",null);
		subscriber=gps;
		addItem(addFriendCmd);
		addItem(addActiveCmd);
		addItem(lockCmd);
		addItem(removeCmd);
		addItem(intervalCmd);
		addItem(backCmd);
		markers=mark;
		try{
			lockIcon=Image.createImage("/res/lock.png");
		}catch(Exception E){E.printStackTrace();}
		for(Enumeration e=markers.elements();e.hasMoreElements();)
		{
			RouteStop stop=(RouteStop)e.nextElement();
			if(stop==subscriber.currentSubscription)
				appendIconItem(stop.label,stop,lockIcon,lockIcon);
			else
				appendItem(stop.label,stop);
		}
		showIndex=false;//no index.
	}
	public final void onShow()
	{		
		if(size()>0)//mark icon.
		{
			RouteStop stop=(RouteStop)getSelectedItem().payload;
			if(stop==subscriber.currentSubscription)
			{
				lockCmd.marked=true;
			}
			else
				lockCmd.marked=false;
		}
		super.onShow();
	}
	public final void onCommand(Action a)
	{
		if(a==backCmd)
			AppController.returnToCanvas ();
		else if(a==addFriendCmd)
		{
			ContactPicker picker=new ContactPicker(this);
			AppController.pushScreen(picker);
		}
		else if(a==addActiveCmd)
		{
			ActiveUserListForm aul=new ActiveUserListForm(this);
			AppController.pushScreen(aul);
		}else if(a==removeCmd)
		{
			int idx=getSelectedIndex();
			if(idx>=0){
				RouteStop stop=(RouteStop)getSelectedItem().payload;
				if(stop.geo!=null)
				{
					stop.geo.setVisible(false);
					AppController.getZoomBar().remove(stop.geo);
				}
				markers.remove(new Integer(stop.index));
				removeItem(idx);
				subscriber.addListener(null);
			}
		}else if(a==lockCmd)
		{
			if(size()<=0) return;
			int idx=getSelectedIndex();
			RouteStop stop=(RouteStop)getSelectedItem().payload;
			if(stop!=subscriber.currentSubscription)
			{
				
				for(int s=0;s<size();s++)
				{
					
					RouteStop os=(RouteStop)getItem(s).payload;
					if(os==subscriber.currentSubscription)
					{
						setIcons(s,(Image)null,(Image)null);
					}
				}
				setIcons(idx,lockIcon,lockIcon);
				subscriber.addListener(stop);
			}
			else
			{
				subscriber.addListener(null);
				setIcons(idx,(Image)null,(Image)null);				
			}
			AppController.returnToCanvas ();
		}
		else if(a==intervalCmd)
		{
			SettingsScreen itf=new SettingsScreen (this);
			AppController.pushScreen(itf);
		}
	}
	public final void onItemSelected(UserEntry user)
	{
		for(int i=0;i<size();i++)
		{
			RouteStop stop=(RouteStop)getItem(i).payload;
			if(stop.index==user.id)
				return;
		}
		RouteStop stop=new RouteStop(user.id,"".equals(user.name)?(""+user.id):user.name);
		markers.put(new Integer(user.id),stop);
		appendItem(user.name+"["+user.id+"]",stop);
		if(size()==1)
		{
			setSelectedIndex(0);
			onCommand(lockCmd);
		}
	}
}
