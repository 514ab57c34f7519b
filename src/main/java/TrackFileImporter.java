/*
 * Imports a chosen track file into the store: the last three characters, lowercased, select the
 * KML, GPX or PLT (CSV) parser on GeoFile, and the result is stored as bytes under the file name
 * without folder or extension. Other types show a message and return false; null and any exception
 * return true.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class TrackFileImporter implements FileAcceptor{
	private TrackListScreen owner;
	
	TrackFileImporter(TrackListScreen owner){
		this.owner = owner;
	}
	
	public final boolean accept(String filename) {
		if(filename == null)return true;
		
		try{
			String type = filename.substring(filename.length()-3, filename.length()).toLowerCase();
			if(type.equals("kml") || type.equals("gpx") || type.equals("plt")){
				FileConnection file = (FileConnection) Connector.open("file:///"+filename,Connector.READ);
				GeoFile gfile = new GeoFile();
				InputStream in = null;
				try{
					in = file.openInputStream();
					if(type.equals("kml")){
						gfile.parseKml(in);
					}else if(type.equals("gpx")){
						gfile.parseGpx(in);
					}else if(type.equals("plt")){
						gfile.parseCsv(in);
					}
				}finally{
					try{
						// The nested finally closes the connection even if closing the stream
						// throws.
						if(in != null)in.close();
					}finally{
						file.close();
					}
				}
				byte[] buffer = gfile.toBinary();
				// For example, tracks/run.gpx is stored as run.
				String trackname = filename.substring(filename.lastIndexOf('/')+1,filename.lastIndexOf('.'));
				owner.trackManager.putBytes(trackname, buffer);
			}else{
				Utils.showMessage("错误的轨迹类型");
				return false;
			}
		}catch(final Exception ex2){
			GameApp.hookResume();
		}
		return true;
	}
}
