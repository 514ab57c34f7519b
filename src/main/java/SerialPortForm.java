/**
 * Lists the serial ports named in the "microedition.commports" system property. Each item carries
 * a comm: connection string at 9600 baud with flow control off. The saved port from PrefsCache is
 * selected, or appended if it is not in the list. A custom-port item with null data and the select
 * command come last. Selecting stores the port's id and name and connects; choosing the custom
 * item opens a text input whose SerialPortListener inserts the typed port.
 */
public class SerialPortForm extends MenuForm {

	private MenuNode selectCommand = new MenuNode("选定");

	/********************************* constructor **********************************************/
	public SerialPortForm(){
		super("串口列表");
		try {
			String prefix = "microedition.commports";
			String value = System.getProperty(prefix);
			if (value != null ){
				String[] values = Utils.splitByChar(value, ',');
				for (int i = 0; i < values.length; ++i){
					prefix = "comm:" + values[i]
	                         + ";baudrate=9600;blocking=off;autocts=off;autorts=off";
					addItem(values[i] , prefix );
				}
			} 
			else Utils.showMessage("找不到支持的串口！");
		} catch (Exception ex) {
		}
		String id = PrefsCache.get("gps_device_id");
		String name = PrefsCache.get( "gps_device_name" );
		// If several items share the saved name, the last match stays selected. A saved port that
		// is not listed is appended so it can still be chosen.
		if( id != null && name != null ) {
			boolean listed = false;
			for( int i=0; i<getItemCount(); ++i )
				if( name.equals(getItemText(i)) ){
					setSelectedIndex( i );
					listed = true;
				}
			if( listed == false )
				addItem( name, id );
		}
		addItem("自定串口", null);
		addItem(selectCommand);
	}

	/********************************* events **************************************************/
	public void handle(MessageInfo item) {
		if (item == selectCommand) {
			try {
				Surface api = GameApp.getNetwork();
				if( api.isEmpty() ) api.clear();
				String data = (String) getSelectedItem().data;
				// Null data marks the custom-port item, which asks for a name instead of
				// connecting.
				if( data != null ) {
					String name = getItemText(selectedIndex);
					PrefsCache.putIfChanged("gps_device_id",data);
					PrefsCache.putIfChanged("gps_device_name",name);
					api.ensureConnected();
					moveSelectionDown();
				} else GameApp.showPageOnStack(new TextInputForm("请输入串口名称","COM",this,
						new SerialPortListener(this),0));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else super.handle(item);
		// reset runs after every event, including events passed to the superclass.
		reset();
	}

	// used by SerialPortListener to append a custom port
	static int countPorts(SerialPortForm form) {
		return form.items.size();
	}

	/**
	 * The fourth argument is ignored; the item is always inserted at level 0.
	 */
	static int addPort(SerialPortForm form, int index, int ignored, String text, Object data) {
		return form.addItemAtLevel(index, 0, text, data);
	}
}
