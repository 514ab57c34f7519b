/*
 * Lists one waypoint for viewing or editing: four fixed rows (number, time, speed, elevation),
 * then the five action items when editable, then one key:value row per property. Actions work on
 * the selected row: rows below headerRows are refused, and otherwise the row minus headerRows
 * picks the property. Text edits go through TextInputForm, whose answer comes back to onResult
 * with mode 0 for a value, 1 for a key and 2 for the title. updateLayout asks the owning route to
 * simplify at this index when the point has no properties and a blank name.
 */
import java.util.Vector;

/**
 *
 * 编辑一个点的内容
 */
public final class PointEditMenu extends MenuForm implements WaypointListener, ResultCallback
{
    private MenuNode editContentItem = new MenuNode( "修改内容" );
    private MenuNode renameItem = new MenuNode( "修改名称" );
    private MenuNode addDataItem = new MenuNode( "增加数据" );
    private MenuNode editTitleItem = new MenuNode( "修改标题" );
    private MenuNode deleteItem = new MenuNode( "删除" );
    private GpsWaypoint point = null;
    /**
     * Route the point came from; null for the single-point constructor, which also leaves index at
     * 0.
     */
    private Route owner = null;
    private int index = 0;
    /**
     * Count of fixed rows before the editable ones; handle and onResult subtract it from the
     * selected row to get a property index.
     */
    private int headerRows = 4;
    private boolean editable = false;

    public PointEditMenu( GpsWaypoint point, boolean pEditable )
    {
        super( "" );
        editable = pEditable;
        this.point = point;
        tick();
    }

    public PointEditMenu( Route owner, int index, boolean pEditable )
    {
        super( "" );
        this.owner = owner;
        this.index = index;
        point = owner.getRow( index );
        editable = pEditable;
        tick();
    }

    /**
     * Builds the rows once; both constructors call it after point is set.
     */
    private void tick()
    {
        if( point.name != null )
        {
            setTitle( point.name );
        }

        addItem( new StringBuffer( "编号:" ).append( index ).toString(), null );

        // time is in seconds and is scaled to milliseconds for formatting; a zero time, speed or
        // elevation shows "无".
        addItem( new StringBuffer( "时间:" ).append( point.time == 0 ? "无" : Utils.formatDateFlags( point.time * 1000L, true, true, true, true ) ).toString(), null );
        addItem( new StringBuffer( "速度:" ).append( point.speed == 0 ? "无" : new StringBuffer( String.valueOf( point.speed ) ).append( "km/h" ).toString() ).toString(), null );
        addItem( new StringBuffer( "高度:" ).append( point.elevation == 0 ? "无" : new StringBuffer( String.valueOf( point.elevation ) ).append( "m" ).toString() ).toString(), null );

        if( editable == true )
        {
            //点数据的读写
            addItem( editContentItem );
            addItem( renameItem );
            addItem( deleteItem );
            addItem( addDataItem );
            addItem( editTitleItem );
        }

        if( point.props != null )
        {
            for( int i = 0 ; i < point.props.size() ; i++ )
            {
                JsonItem entry = point.props.getItemAt( i );
                // String.valueOf turns a missing key into the text "null" instead of failing.
                addItem( new StringBuffer( String.valueOf( entry.getStringByKey( "key" ) ) ).append( ":" ).append( entry.getStringByKey( "value" ) ).toString(), null );
            }
        }

        setEmptyMessage( "无数据" );
        setShowNumbers( true );
    }

    public final void handle( MessageInfo item )
    {
        if( item == editContentItem )//编辑内容
        {
            // selectedIndex is the row highlighted when the action was chosen.
            int row = selectedIndex;

            if( row < headerRows )
            {
                Utils.showMessage( "该数据不能修改！" );
                return;
            }

            JsonItem entry = point.props.getItemAt( row - headerRows );
            GameApp.showPageOnStack( new TextInputForm( new StringBuffer( "请输入[" ).append( entry.getStringByKey( "key" ) ).append( "]的内容" ).toString(), entry.getStringByKey( "value" ), this, this, 0, "确定" ) );
            return;
        }

        if( item == renameItem )//重命名
        {
            int row = selectedIndex;

            if( row < headerRows )
            {
                Utils.showMessage( "该数据不能修改！" );
                return;
            }

            JsonItem entry = point.props.getItemAt( row - headerRows );
            GameApp.showPageOnStack( new TextInputForm( "请输入名称", entry.getStringByKey( "key" ), this, this, 1, "确定" ) );
            return;
        }

        if( item == editTitleItem )//修改标题
        {
            GameApp.showPageOnStack( new TextInputForm( "请输入标题", point.name == null ? "" : point.name, this, this, 2, "确定" ) );
            return;
        }

        if( item == deleteItem )//删除
        {
            int row = selectedIndex;

            if( row < headerRows )
            {
                Utils.showMessage( "该数据不能修改！" );
                return;
            }

            // The row is removed from the list first, and the matching property only when props
            // carries type code 11, the code addDataItem gives new containers.
            removeItem( row );//删除点数据

            //删除点属性数据
            JsonItem props = point.props;

            if( props.type == 11 )
            {
                ( (Vector) props.value ).removeElementAt( row - headerRows );
            }

            return;
        }

        if( item == addDataItem )//增加数据
        {
            // The property container is created on the first add.
            if( point.props == null )
            {
                point.props = new JsonItem( 11, null, null );
            }

            JsonItem entry = point.props.addEntry( 11, null, null );
            entry.putString( "key", "未定义" );
            entry.putString( "value", "未定义" );
            // The new row shows only the placeholder text, not key:value.
            addItem( "未定义", null );
            return;
        }

        super.handle( item );
    }

    public final boolean updateLayout()
    {
        // Standalone points have no owner and skip this step.
        if( ( point.props == null || point.props.size() == 0 ) && ( point.name == null || point.name.trim().equals( "" ) ) && owner != null )
        {
            owner.simplifyAt( index );
        }

        return super.updateLayout();
    }

    public final void onResult( int mode, String result, Object userData )
    {
        // A null result returns without changing anything.
        if( result == null )
        {
            return;
        }

        switch( mode )
        {
            case 0://修改内容
            {
                // selectedIndex is read again here, so the selection must not move while the input
                // form is open.
                int row = selectedIndex;
                JsonItem entry = point.props.getItemAt( row - headerRows );
                entry.getItemByKey( "value" ).setString( result );
                setItemText( row, new StringBuffer( String.valueOf( entry.getStringByKey( "key" ) ) ).append( ":" ).append( result ).toString() );//一个属性一行显示
            }

            break;

            case 1://修改名称
            {
                int row = selectedIndex;
                JsonItem entry = point.props.getItemAt( row - headerRows );
                entry.getItemByKey( "key" ).setString( result );
                setItemText( row, new StringBuffer( String.valueOf( entry.getStringByKey( "key" ) ) ).append( ":" ).append( entry.getStringByKey( "value" ) ).toString() );//一个属性一行显示
            }

            break;

            case 2://修改标题
            {
                // A blank title is stored as null, the same as having no name.
                if( result.trim().equals( "" ) )
                {
                    result = null;
                }

                point.name = result;
                setTitle( result );
            }

            break;
        }
    }
}
