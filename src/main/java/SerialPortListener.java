/**
 * Builds a comm: string from the typed port name and inserts it at one less than the form's item
 * count.
 */
final class SerialPortListener implements ResultCallback {
	private SerialPortForm owner;
	SerialPortListener( SerialPortForm owner ){ this.owner = owner; }
	public void onResult( int id, String resultValue, Object data ){
		String value = resultValue;
		String prefix = "comm:" + value 
			+ ";baudrate=9600;blocking=off;autocts=off;autorts=off";
		int num = SerialPortForm.countPorts( owner );
		SerialPortForm.addPort(owner, num-1,0,value,prefix );
	}
}
