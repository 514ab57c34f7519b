/*
 * Menu of text choices that passes the picked line to a TextListener when the OK command fires,
 * then wakes any thread waiting on this screen's monitor. The choices come from an array, a Vector
 * of strings, or one string split on '|'.
 */
package unnamed;

import java.util.Vector;

public final class ChoiceScreen extends MenuScreen
{
    public TreeNode okCommand = new TreeNode(" 确定 ");

    public TextListener listener = null ;
    public ChoiceScreen(String title,String[] data,TextListener listener)
    {
        super(title,null);
        this.listener = listener;
        for(int i=0;i<data.length;i++){
            this.appendItem(data[i],null);
        }
        this.setMenu(okCommand);
        this.showIndex = false ;
    }
    public ChoiceScreen(String title,Vector data,TextListener listener)
    {
        super(title,null);
        this.listener = listener;
        for(int i=0;i<data.size();i++){
            this.appendItem((String)data.elementAt(i),null);
        }
        this.setMenu(okCommand);
        this.showIndex = false ;
    }
    /**
     * Unlike the other two constructors, this one leaves showIndex unchanged.
     */
    public ChoiceScreen(String title,String data,TextListener listener)
    {
        super(title,null);
        this.listener = listener;
        String[] tmpData = CommonUtils.splitByChar(data,'|');
        for(int i=0;i<tmpData.length;i++){
            this.appendItem(tmpData[i],null);
        }
        this.setMenu(okCommand);
    }
    private String selectedText()
    {
        return getText( selectedIndex );
    }
    public final void onCommand(Action command)
    {
        if(command==okCommand){
            if(listener!=null)listener.handleText(selectedText() );
            try{
                // notifyAll needs this screen's monitor, hence the synchronized block; it runs
                // even when no listener is set.
                synchronized(this){
                    this.notifyAll();
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
