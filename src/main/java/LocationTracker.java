/*
 * Adapts the JSR-179 location API to a LocationSource. The constructor chooses one of three
 * listener modes. open finds a provider with progressively looser criteria and registers this
 * object as its listener. Each locationUpdated call is converted by handleLocation into the GpsFix
 * given through setOutput, and fillState copies that fix to a caller's object. register clears the
 * listener and provider, after which fillState returns null.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public class LocationTracker implements LocationListener, LocationSource {

	LocationProvider provider = null;
	private Calendar	calendar	= Calendar.getInstance();
    private float	speed		= 0;
    private float	course		= 0;
    private double	altitude    = 0;
    private double longitude	= 0;
    private double latitude		= 0;
    private float	accuracy	= 0;
    private GpsFix	output		= null;

    private int mode=0;

    private  LocationPoller poller=null;

    public LocationTracker(){

     if (GameApp.timeZone!=null){
               calendar.setTimeZone(GameApp.timeZone);
      }
     int serviceMode=GameApp.getIntSetting("LOCATION_SERVICE_MODE",0);

	     // Setting values 1 to 3 map to modes 0 to 2. A setting of 0 picks a mode from two
	     // platform-name prefixes, with mode 1 as the fallback. Any other value leaves mode at 0.
	     switch(serviceMode)
	     {
	     case 0: // pick the mode from the platform name
	       if (GameApp.getPlatform().startsWith("Polaris")) mode=0;
	       else
	       if (GameApp.getPlatform().startsWith("S8003")) mode=2;
	       else mode=1;
	       break;

	     case 1:

	       mode=0;
	       break;

     case 2:

	       mode=1;
	       break;

     case 3:

	       mode=2;
	       break;

	     }
    }



    public final int getType() {
        return 0;
    }

    public final void register() {
        if (this.provider!=null){
         // The poller is created only in mode 0. Mode 2 clears the listener with zero arguments
         // and the other modes with -1.
         if (poller!=null)poller.stopped=true;
         if (mode!=2)provider.setLocationListener(null, -1, -1, -1);
         else provider.setLocationListener(null, 0, 0, 0);
         poller=null;
          GameApp.showMessageTimed("关闭位置服务", 2);
        }
        this.provider = null;
    }

    public final int getPriority() {
        return Integer.MAX_VALUE;
    }

    public final boolean hasFix() {
        return output.valid;
    }

    public final void setOutput(final GpsFix output) {
        this.output = output;
    }

    // LocationListener

    public void locationUpdated(LocationProvider locationProvider, Location location) {
    	if (locationProvider==null) {
     GameApp.showMessage("Error locationUpdated");
     return;
    }
        handleLocation(location);
    }

    public void providerStateChanged(LocationProvider locationProvider, int i) {
    }

    /**
     * Returns early when no output is set. The time fields are written before the validity checks,
     * so an invalid fix still refreshes timeOfDay and timestamp.
     */
    final void handleLocation(Location location) {
        try {
            if (location == null||output == null){
             return ;
          }
            Date d = new Date(GameApp.startMillis);
            calendar.setTime(d);
            // Packs the hours, minutes and seconds of GameApp.startMillis into one int: 13:05:09
            // gives 13*65536 + 5*256 + 9 = 853257.
            output.timeOfDay = (calendar.get(java.util.Calendar.HOUR_OF_DAY) << 16) + (calendar.get(java.util.Calendar.MINUTE) << 8) + calendar.get(java.util.Calendar.SECOND);

            output.timestamp = System.currentTimeMillis();

            if (!location.isValid()) {
                this.output.valid = false;
                return;
            }

            speed = location.getSpeed();
            course = location.getCourse();

            QualifiedCoordinates loc;


           if( (loc = location.getQualifiedCoordinates()) != null){
                        longitude = loc.getLongitude();
                        latitude = loc.getLatitude();
                        // A position of exactly 0, 0 is treated as no fix.
                        if (longitude == 0.0&&latitude == 0.0) {
                            output.valid = false;
                            return;
                        }
                        altitude = loc.getAltitude();
                        accuracy = loc.getHorizontalAccuracy();
           }else{

            this.output.valid = false;
             return;

           }

            output.valid = true;
            // Speed is converted from metres per second to km/h, so 10 becomes 36. Altitude is
            // truncated and made positive, so -12.7 becomes 12.
            output.speed = speed*3.6f;
            output.course = course;
            output.latitude = latitude;
            output.longitude = longitude;
            output.altitude = Math.abs((int)altitude);
            output.hdop = accuracy;

        } catch (Exception e) {
     // Any exception leaves output only as far as it had been written.
     GameApp.hookResume();
     }
    }

    public final GpsFix fillState(GpsFix dest) {
        if (provider == null) {
            return null;
        }

        // Time fields and the valid flag are copied even for an invalid fix, so dest can be
        // updated even when the method returns null.
        if (output != null) {
            dest.timeOfDay = output.timeOfDay;
            dest.valid = output.valid;
            dest.timestamp = output.timestamp;
        }

        // When dest is the output object itself, it is returned whether or not the fix is valid.
        if (output == dest) {
            return dest;
        }

        if (output != null && output.valid) {
            dest.speed = output.speed;
            dest.course = output.course;
            dest.latitude = output.latitude;
            dest.longitude = output.longitude;
            dest.altitude = output.altitude;
            dest.hdop= output.hdop;
            return dest;
        }

        return null;
    }

    public final boolean isReady() {
        return true;
    }

    public final boolean open() {
        // Without this system property the JSR-179 API is taken as absent, and the user is told
        // so.
        if(System.getProperty("microedition.location.version")==null){
        	MessageBox.show("您的手机不支持位置服务接口！");
        	return false;
        }

        try {

             Criteria cr;
             (cr =new Criteria()).setCostAllowed(false);
             cr.setAltitudeRequired(true);
             cr.setSpeedAndCourseRequired(true);

             if (GameApp.getPlatform().startsWith("S8003")){
                 cr.setPreferredPowerConsumption(3);
               }

              // First cost is not allowed, then cost is allowed, and finally null criteria accept
              // any provider. If the provider is still null, setLocationListener throws, and the
              // catch turns that into false.
              provider = LocationProvider.getInstance(cr);
             if (provider==null){
              cr.setCostAllowed(true);
              provider = LocationProvider.getInstance(cr);
              if (provider==null) provider=LocationProvider.getInstance(null);
             }

            // Mode 1 asks for an update every second with timeout and maximum age of 1. Mode 2
            // uses the default interval with 0 for both.
            switch(mode){
              case 0: // default interval, polled by a separate thread
                     provider.setLocationListener(this, 0, -1, -1);
               // Mode 0 also starts a LocationPoller, which register stops through its stopped
               // flag.
               poller=new LocationPoller(this);
                poller.start();
             break;
              case 1:
                      provider.setLocationListener(this, 1, 1, 1);
               break;
              case 2:
                      provider.setLocationListener(this, -1, 0, 0);
            }

            GameApp.showMessageTimed("打开位置服务成功",2);
        } catch (Exception e) {
      GameApp.hookResume();
             return false;
        }

        return true;
    }




    public final void start() {

    }

    public final void stop() {

    }

    public final boolean isRunning() {
		return false;
	}

    /**
     * Fixes arrive through the listener callbacks. read, start and stop do nothing.
     */
    public final synchronized int read(byte[] buf, int offs, int len) {
        return 0;
    }
}
