/*
 * Feeds location API fixes to the app by registering itself as the provider's LocationListener in
 * isConnected. That provider must report altitude, speed and course. Each valid update caches
 * speed, course, coordinates, accuracy and a packed time in fields, then copies them through
 * fillFix into the Event set by setListener. setListener must be called before connecting, because
 * both callbacks write fix.valid directly. hasFix is set by a valid update and cleared by fillFix,
 * so one update is copied into the Event at most once. read returns 0 without reading.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 *通过位置服务接口获取GPS数据的接收器
 */
public class GpsReceiver implements DataSource,LocationListener{
	public LocationProvider provider=null;
	public Calendar calendar=Calendar.getInstance();
	public int gpsTime=0;
	public boolean hasFix=false;
	public float speed=0.0F;
	public float course=0.0F;
	public double altitude=0.0D;
	public double longitude=0.0D;
	public double latitude=0.0D;
	public float accuracy=0.0F;
	public Event fix=null;
	public GpsReceiver(){
		// The zone is fixed, so gpsTime holds the hour in GMT+8 whatever the phone's own zone is.
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
	}

	public final void disconnect(){
		if(this.provider!=null){
			// A null listener stops updates, and -1 asks for the provider's default interval,
			// timeout and age.
			provider.setLocationListener(null, -1, -1, -1);
		}
		provider=null;
	}
	/**
	 * 设置GPS数据更新到哪儿去
	 * @param fix_
	 */
	public final void setListener(Event fix_){
		this.fix=fix_;
	}
	public void locationUpdated(LocationProvider provider,
			Location location) {
		try{
			if (!location.isValid()){//是否可用
				fix.valid=false;
				hasFix=false;
				return;
			}else{
				fix.valid = true;
				hasFix=true;
			}
			speed=location.getSpeed();
			course=location.getCourse();
			QualifiedCoordinates qc =location.getQualifiedCoordinates();
			if(qc!=null) {
				longitude=qc.getLongitude();
				latitude=qc.getLatitude();
				altitude=qc.getAltitude();
				accuracy=qc.getHorizontalAccuracy();
				// A position of exactly 0,0 is treated as no position, even though the update
				// itself was valid.
				if(longitude==0&&latitude==0){
					fix.valid=false;
				}
			}
			Date dt=new Date(location.getTimestamp());
			calendar.setTime(dt);
			// Packs hour<<16, minute<<8 and second into one int, so 13:05:09 becomes 0x0D0509.
			gpsTime=(calendar.get(Calendar.HOUR_OF_DAY)<<16)+(calendar.get(Calendar.MINUTE)<<8)+calendar.get(Calendar.SECOND);
			if(fix!=null){
				this.fillFix(fix);
			}
		}catch(Exception e){
			AppContext.showMessage("读取GPS："+e.getMessage(),2);
			e.printStackTrace();
		}
	}

	public void providerStateChanged(LocationProvider provider, int newState) {
		if(LocationProvider.AVAILABLE==newState){
			fix.valid=true;
		} else {
			fix.valid=false;
		}
	}
	public final Event fillFix(Event fix){
		if(hasFix){
			hasFix=false;
			 
			fix.time=gpsTime;	
			// The API gives m/s and this stores km/h: 10 m/s becomes 36.0.
			fix.speed=speed*3.6D; 
			fix.course=course;
			fix.latitude=latitude;
			fix.longitude=longitude;
			fix.altitude=(int)altitude;
			fix.accuracy=accuracy;
			return fix;
		}else{
			return null;
		}
	}

	public final boolean isReady(){
		return true;
	}

	public final boolean isConnected() {
		String ver=System.getProperty("microedition.location.version");
		if(ver==null){
			DialogUtil.showTipAndWait("您的手机不支持位置服务接口！");
			return false;
		}
		try{
			Criteria cri=new Criteria();
			cri.setAltitudeRequired(true);
			cri.setSpeedAndCourseRequired(true);
			cri.setPreferredPowerConsumption(Criteria.POWER_USAGE_HIGH);
			provider=LocationProvider.getInstance(cri);
			// Requests updates every second, with a one-second timeout and maximum age.
			provider.setLocationListener(this, 1, 1, 1);
			return true;
		}catch(Exception e){
			AppContext.showTimedMessage("打开GPS失败："+e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	public final synchronized int read(byte[] buffer,int pos,int len) {
		return 0;
	}

}
