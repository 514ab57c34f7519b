/*
 * Discussion-board screen that lists one page of threads from the server and lets the user page
 * through them, refresh, read one, or post a new one. Requests go through
 * AppController.enqueueRequest, and the number passed tags the reply: 0 for a page load and 1 for
 * a post. onResponse branches on that tag. A successful post resets the screen to the first page
 * and reloads it.
 */
package unnamed;

import java.util.Vector;

// 讨论区界面
public final class AboutForm extends MenuScreen implements NetworkListener, ActionListener
{
    public TreeNode detailCommand = new TreeNode("详情");
    public TreeNode newPostCommand = new TreeNode("新贴");
    public TreeNode replyCommand = new TreeNode("回复");
    public TreeNode refreshCommand = new TreeNode("刷新本页");
    public TreeNode nextPageCommand = new TreeNode("下一页");
    public TreeNode prevPageCommand = new TreeNode("前一页");
    public int pageIndex = 0;
  
    public AboutForm()
    {
        super("讨论区 装载中...", null);
        new Vector();
        setFullScreenMode(true);
        addItem(detailCommand);
        addItem(newPostCommand);
        addItem(refreshCommand);
        addItem(nextPageCommand);
        addItem(prevPageCommand);
        showIndex = false;
        reload();
    }

    public final void onCommand(Marker cmd)
    {
        if (cmd == null)
            return;
        if (cmd == detailCommand)
        {
            // Each row's payload is the thread text itself, so the detail view shows the full
            // string.
            String s = (String)getSelectedItem().payload;
            CommonUtils.showTip(s, -2);
            return;
        }

        if (cmd == replyCommand)
            return;
        if (cmd == newPostCommand)
        {
            // 新建回复界面
            AppController.pushScreen(new ReplyScreen(this));
            return;
        }

        if (cmd == nextPageCommand)
        {
            // Paging forward is allowed only while the current page has rows; an empty page shows
            // a notice instead.
            if (getItemCount() > 0)
            {
                pageIndex++;
                reload();
                return;
            }
            CommonUtils.showTipAndWait("没有数据");
            return;
        }

        if (cmd == prevPageCommand)
        {
        	// Paging back stops at page 0.
        	pageIndex -= 1;
        	if (pageIndex < 0)
                pageIndex = 0;
        	reload();
            return;
        }

        if (cmd == refreshCommand)
        {
        	reload(); // 刷新本页
        }
    }

    // 发送一个回复
    public final void sendReply(String s)
    {
        if (AppController.checkNetwork())
        {
            String url = ServerUrls.newBbsThreadUrl() + "rsargs[]=" + CommonUtils.urlEncode(s);
            AppController.enqueueRequest(1L, url, this);
        }
    }

    // 装入讨论区信息
    private void reload()
    {
    	setTitle("讨论区 装载中...");
    	clearItems();
        if (AppController.checkNetwork())
        {
        	String url = ServerUrls.getBbsThreadsUrl() + "rsargs[]=" + pageIndex;
            AppController.enqueueRequest(0L, url, this);
        }
    }

    // 处理网络请求的回应
    public final void onResponse(HttpRequest r)
    {
        if (r.timestamp == 0L && r.success)
        {
        	Vector v = CommonUtils.parseStringList(r.data);
            // A page reply is a string list: status "0", the page index chosen by the server, then
            // one entry per thread. The server's index replaces pageIndex.
            if (v.size() > 1 && v.elementAt(0).equals("0"))
            {
            	// 设置页码
            	pageIndex = Integer.parseInt(v.elementAt(1).toString());
            	
                setTitle("讨论区 第" + (pageIndex + 1) + "页");
                // Each entry is inserted at position 0, so the last entry received is shown first.
                for (int i = 2; i < v.size(); i++)
                    addItem(0, (String)v.elementAt(i), v.elementAt(i));
            }
        } else
        if (r.timestamp == 1L && r.success)
        {
        	pageIndex = 0; // 刷新第一页
            reload();
        }
    }
}
