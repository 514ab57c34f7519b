package unnamed;

import java.util.Vector;

public final class TransferPlanScreen extends ContainerForm implements ActionListener {

	public final MenuItem detailCmd =new MenuItem("换乘描述");
	public final MenuItem viewOnMapCmd =new MenuItem("在地图显示乘车路线");
	public final MenuItem backCmd =new MenuItem("返回");
	public Page page=null;
	public Vector/*TransferRoute*/ routes=null;
	public StringCache cache=StringCache.getInstance();
	public GeoPoint startPoint=null;
	public GeoPoint endPoint=null;
	public TransferPlanScreen(Page p)
	{
		super("换乘方案",p);
		page=p;
		addItem(detailCmd);
		addItem(viewOnMapCmd);
		addItem(backCmd);
		this.showIndex=false;//不显示序号
	}

	public final void search(GeoPoint s,GeoPoint e)
	{
		clearItems();
		this.startPoint=s;
		this.endPoint=e;
		appendItem("搜索中，请稍候",null);
		AppController.enqueueRequest(1,QueryBuilder.searchBusChangeRouteUrl(s,e),this);
	}
	
	public final void onCommand(Action a)
	{
		if(a==backCmd)
		{
			AppController.pushScreen(page);
		}
		else if(a==viewOnMapCmd)
		{
			buildRoute();
		}
		else if(a==detailCmd)
		{
			int idx=getSelectedIndex();
			if(idx<0)
				return;
			TransferRoute route=(TransferRoute)routes.elementAt(idx);
			String msg=(route.segmentCount==1?"直达":("换乘"+(route.segmentCount-1)+"次"))+",总行程"+route.distanceKm+"公里;\n";
			for(int i=0;i<route.segments.size();i++)
			{
				TransferSegment seg=(TransferSegment)route.segments.elementAt(i);
				BusStop getoff=(BusStop)seg.stops.first;
				BusStop getin=(BusStop)seg.stops.second;
				msg+="\t在"+getoff.stopName+"上车,乘坐"+seg.lineName+",经"+seg.stopCount+"站,在"+getin.stopName+"下车;\n";		
			}			
			TextDialog.showTextDialog(this,"换乘方案详情",msg,1,-1);
		
		}
	}
	
	private void buildRoute()
	{		
		int idx=getSelectedIndex();
		if(idx<0||routes==null||idx>=routes.size())
			return;
		TransferRoute res=(TransferRoute)routes.elementAt(idx);
		for(int i=0;i<res.segments.size();i++)
		{
			TransferSegment seg=(TransferSegment)res.segments.elementAt(i);
			String url=QueryBuilder.getBusLineTrackUrl(seg.lineId);
			if(cache.get(url)==null)
			{
				if(AppController.hasNetwork()){
					HttpRequest req=new HttpRequest(0,url,this);
					AppController.submitRequest(req);
					return;
				}
				else
				{
					CommonUtils.showTipAndWait("该功能需要网络支持！");
					return;
				}
			}
		}
		
		Route route=new Route();
		route.addPoint("",startPoint);
		route.lastPoint().flags|=1;//起始站	
		for(int i=0;i<res.segments.size();i++)
		{
			TransferSegment seg=(TransferSegment)res.segments.elementAt(i);
			String url=QueryBuilder.getBusLineTrackUrl(seg.lineId);
			Vector pnts=CommonUtils.splitEscaped('|',cache.get(url));
			int coordType=Integer.parseInt((String)pnts.elementAt(0));
			int idx1=1;
			BusStop firstStop=(BusStop)seg.stops.first;
			BusStop secondStop=(BusStop)seg.stops.second;
			for(int s=0;s*3+3<pnts.size();s++)
			{
				if(pnts.elementAt(3*s+3).equals(firstStop.stopName))
					idx1=3*s+1;
				else if(pnts.elementAt(3*s+3).equals(secondStop.stopName))
				{
					pnts.setSize(3*s+3+1);
					break;
				}
			}
			int firstPntIdx=route.pointCount();
			route.loadPoints(pnts,idx1,(byte)coordType);
			route.lastPoint().flags|=1;
			RoutePoint pt=route.pointAt(firstPntIdx);
			pt.flags|=1;//起始站
			pt.name=seg.lineName;
		}		
		route.addPoint("",endPoint);
		route.lastPoint().flags|=1;//终点站
		NavigationScreen ns=new NavigationScreen();
		ns.title="换乘方案";
		ns.addEntry(route,"站名");
		AppController.getZoomBar().setNavigationScreen(ns);
		
		AppController.getZoomBar().setStart(route.firstPoint());
		AppController.pushScreen(AppController.canvas);
		
		AppController.canvas.requestRepaint();
		AppController.canvas.showScreen(this);
	}
	
	public final void onResponse(HttpRequest req)
	{
		switch((int)req.timestamp)
		{
		case 0://build route.
			if(req.success)
			{
				try{
					if(req.success)
					{						
						Vector pnts=CommonUtils.parseStringList(req.data);
						int status=Integer.parseInt((String)pnts.elementAt(0));
						if(status<0)
						{
							break;
						}
						String data=CommonUtils.joinVector('|',pnts);
						cache.put(req.url,data);
						buildRoute();
					}else
						CommonUtils.showTipAndWait("操作失败!");
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			break;
		case 1://search routes.
			if(req.success)
			{
				if(req.timestamp==0)//wrong result.
					return;
				try{
					Vector pnts=CommonUtils.parseStringList(req.data);
					if(((String)pnts.elementAt(0)).equals("0"))
					{
						parseRoutes(pnts);
						String data=CommonUtils.joinVector('|',pnts);
						cache.put(req.url,data);
					}else
					{
						CommonUtils.showTipAndWait((String)pnts.elementAt(1));
					}
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				CommonUtils.showTip("操作失败! "+(req.data==null?"":(new String(req.data))),10000);	
			}
			break;
		}		
	}
	
	private void parseRoutes(Vector pnts)
	{
		clearItems();
		routes=null;
		int idx=1;
		int resultcount=Integer.parseInt((String)pnts.elementAt(idx++));//结果数目.
		if(resultcount<=0)//result wrong.
		{
			CommonUtils.showTipAndWait("找不到你查询的换乘方案！");
			return;
		}		
		for(int r=0;r<resultcount;r++)
		{
			boolean validResult=true;
			TransferRoute route=new TransferRoute(this,Float.parseFloat((String)pnts.elementAt(idx++)),Float.parseFloat((String)pnts.elementAt(idx++)),Integer.parseInt((String)pnts.elementAt(idx++)));
			for(int s=0;s<route.segmentCount;s++)
			{
				int lineid=Integer.parseInt((String)pnts.elementAt(idx++));//line id.
				if(lineid==-1){//wrong result.
					validResult=false;
					break;
				}
				String linename=(String)pnts.elementAt(idx++);
				int stopCount=Integer.parseInt((String)pnts.elementAt(idx++));
				int paramCount=Integer.parseInt((String)pnts.elementAt(idx++));
				if(paramCount!=2)
				{
					validResult=false;
					break;
				}
				
				TransferSegment seg=new TransferSegment(lineid,linename,stopCount);
				if(pnts.elementAt(idx).equals("-1")||pnts.elementAt(idx+2).equals("-1"))	{
					validResult=false;
					break;
				}
				int stopIdx=Integer.parseInt((String)pnts.elementAt(idx++));
				String stopName=(String)pnts.elementAt(idx++);
				int stopIdx2=Integer.parseInt((String)pnts.elementAt(idx++));
				String stopName2=(String)pnts.elementAt(idx++);
				seg.setStops(stopIdx,stopName,stopIdx2,stopName2);
				route.segments.addElement(seg);
			}
			if(validResult)
			{
				if(routes==null)
					routes=new Vector();
				routes.addElement(route);
			}
		}
		if(routes==null)//no valid result.
		{
			CommonUtils.showTipAndWait("换乘方案有错误,请重试！");
			return;
		}
		for(int r=0;r<routes.size();r++)
		{
			TransferRoute route=(TransferRoute)routes.elementAt(r);
			String txt="行程"+CommonUtils.formatDecimal(route.distanceKm,1)+"km,";
			for(int s=0;s<route.segments.size();s++)
			{
				TransferSegment seg=(TransferSegment)route.segments.elementAt(s);
				if(s!=0)
					txt+=" -> ";
				int pos=seg.lineName.indexOf('(');
				if(pos<0)
					txt+=seg.lineName;
				else
					txt+=seg.lineName.substring(0,pos);
			}
			appendItem(txt,null);
		}
	}
	public final static class TransferSegment{
		public int lineId;
		public String lineName;
		public int stopCount;//stop in between.
		public Pair/*BusStop,BusStop*/ stops=new Pair();
		TransferSegment(int lid,String ln,int sc)
		{
			lineId=lid;
			lineName=ln;
			stopCount=sc;
		}
		public final void setStops(int stopidx,String stopname,int stopidx2,String stopname2)
		{
			BusStop st=new BusStop();
			st.order=stopidx;
			st.stopName=stopname;
			stops.first=st;
			
			st=new BusStop();
			st.order=stopidx2;
			st.stopName=stopname2;
			stops.second=st;			
		}
	}
}
