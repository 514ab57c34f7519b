/*
 * Menu screen for life annotations: fixed action items plus one entry per annotation form, rebuilt
 * from the annotations table each time pause runs. Choosing an action reads the highlighted
 * entry's PoiDetailForm and sends an HTTP request for its detail or for a good or bad rating.
 * onResponse shows the result and, after a rating, calls owner.touch(). The visibility and credit
 * items open another screen or a tip without a network check.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class LifeAnnotationMenu extends MenuScreen implements NetworkListener {

	public TreeNode viewIntroItem = new TreeNode(" 查看标注简介 ");
	public TreeNode rateGoodItem = new TreeNode(" 给标注 好评 ");
	public TreeNode rateBadItem = new TreeNode(" 给标注 差评 ");
	public TreeNode chooseLabelsItem = new TreeNode(" 选择可见标注类别 ");
	public TreeNode creditInfoItem = new TreeNode(" 信用评价体系 "); 
	public TreeNode backItem = new TreeNode(" 返回 ");

	/**
	 * Only the values of this table are read, in pause.
	 */
	public Hashtable annotations; 
	public AnchorLayer owner; 
	public LifeAnnotationMenu(AnchorLayer owner, Hashtable annotations) {
		super("生活标注", null);
		this.owner = owner;
		this.annotations = annotations; 
		addItem(viewIntroItem);
		addItem(rateGoodItem);
		addItem(rateBadItem);
		addItemText("-");
		addItem(chooseLabelsItem);
		addItem(creditInfoItem);
		addItem(backItem);
		showIndex = true; 
	}
	
	public final void pause() {
		clearItems(); 
		// The list is cleared and refilled so it matches the current table; each entry uses the
		// form's text as its label and the form itself as its payload, which onCommand casts back
		// to PoiDetailForm.
		Enumeration e = annotations.elements(); 
		while (e.hasMoreElements()) {
			IconButton bip = (PoiDetailForm)e.nextElement(); 
			appendItem(bip.text, bip);
		}
		super.pause();
	}
	public final void showMenu() {
		super.showMenu();
	}

	public final void onCommand(Marker command) {
		if (command == viewIntroItem) {
			// Nothing is sent when no entry is selected or the network check fails.
			MenuItem mi = (MenuItem)getSelectedItem();
			if (mi != null && AppController.checkNetwork()) {
				PoiDetailForm pdf = (PoiDetailForm) mi.payload; 
				String url = ServerUrls.getAnchorDetailUrl(pdf.place.id);
				
				// The first argument 0 here, and 1 and 2 below, are the same numbers as the cases
				// onResponse switches on for detail, good rating and bad rating.
				HttpRequest req = new HttpRequest(0, url, this);
				req.retries = 1; 
				AppController.submitRequest(req); 
			}
		} else if (command == creditInfoItem) {
			// show tip
			String tip = "信用评价体系：\n" +"" 
				+"1.用户的初始信用值为0，增加一个标注信用值加一；\n"+"" 
				+"2.新增标注的信用值为用户的当前信用值；\n"+"" 
				+"3.当标注得到一个好评，该标注的信用值加一,标注的拥有者信用值加一；\n"+"" 
					+"\t4.当标注得到一个差评，该标注的信用值减一,标注的拥有者信用值减一；\n"+"" 
					+"5.信用高的标注将优先显示在屏幕上；";
			CommonUtils.showTip(tip, -1); 
		} else if (command == rateGoodItem) {
			if (AppController.checkNetwork()) {
				MenuItem mi = (MenuItem)getSelectedItem();
				if (mi == null) return; 
				PoiDetailForm pdf = (PoiDetailForm) mi.payload; 
				// The second argument is +1 for a good rating here and -1 for a bad one below.
				String requstString = ServerUrls.getAddAnchorCreditUrl(pdf.place.id, 1, "");
				HttpRequest req = new HttpRequest(1, requstString, this);
				req.retries = 1; 
				AppController.submitRequest(req);
			}
		} else if (command == rateBadItem) {
			if (AppController.checkNetwork()) {
				MenuItem mi = (MenuItem)getSelectedItem();
				if (mi == null) return; 
				PoiDetailForm pdf = (PoiDetailForm) mi.payload; 
				String requstString = ServerUrls.getAddAnchorCreditUrl(pdf.place.id, -1, "");
				HttpRequest req = new HttpRequest(2, requstString, this);
				req.retries = 1; 
				AppController.submitRequest(req);
			}
		} else if (command == backItem) {
			AppController.returnToCanvas(); 
		} else if (command == chooseLabelsItem) {
			AppController.pushScreen(new AnnotationVisibilityScreen(owner)); 
		}
	}

	public final void onResponse(HttpRequest req) {
		switch ((int) req.timestamp) {
		case 0:
			if (req.success) {
				Vector vec = CommonUtils.parseStringList(req.data);
				// The detail text is the second element of the parsed list, so the reply must hold
				// at least two entries.
				String content = vec.elementAt(1).toString(); 
				CommonUtils.showTipAndWait(content);
			} else {
				CommonUtils.showTipAndWait("获取标注介绍失败"); 
			}
			break;
		case 1:
			if(req.success){
				CommonUtils.showTipAndWait("评价成功！");
			}else{
				CommonUtils.showTipAndWait("评价失败！");
			}
			// Called after either outcome of a rating; case 2 does the same, using break instead
			// of return.
			owner.touch(); 
			return;
		case 2:
			if(req.success){
				CommonUtils.showTipAndWait("评价成功！");
			}else{
				CommonUtils.showTipAndWait("评价失败！");
			}
			owner.touch();
			break;
		}
	}
}
