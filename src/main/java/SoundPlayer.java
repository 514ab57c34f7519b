/*
 * Plays an audio stream once through MMAPI. consume chooses a MIME type from the extension, then
 * creates, realizes, prefetches and starts a player, with volume set to 100 where supported. It
 * registers itself so that playerUpdate can release the player at end of media and wake threads
 * waiting on this object.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements StreamConsumer, PlayerListener {


    private Player		player		= null;

    // StreamConsumer
    public final void consume(final String extension, final InputStream is) {
        try {

                // Only wav, mid and mp3 are recognised. Any other extension leaves player
                // unchanged, so the calls below act on the previous player or throw on null, and
                // the catch handles either case.
                if (extension.equals("wav")) {
                    this.player = Manager.createPlayer(is, "audio/x-wav");
                } else if (extension.equals("mid")) {
                    this.player = Manager.createPlayer(is, "audio/midi");
                } else if (extension.equals("mp3")) {
                    this.player = Manager.createPlayer(is, "audio/mpeg");
                }
            this.player.addPlayerListener(this);
            this.player.realize();
            this.player.prefetch();

              // VolumeControl is optional in MMAPI, so a null control is skipped. 100 is the top
              // of its 0 to 100 scale.
              final VolumeControl vc = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
              if (vc != null) vc.setLevel(100);

            this.player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
               this.player.removePlayerListener(this);
               this.player.deallocate();
               this.player.close();
           } catch (Exception e) {
           GameApp.hookResume();
           };
      GameApp.hookResume();
        }
    }


    public void playerUpdate(Player player, final String event, final Object eventData) {
        try{
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            // Each release step has its own try, so one failure does not skip the rest or the
            // notifyAll.
            try {
                player.removePlayerListener(this);
            }catch(Exception e){}
            try {
                player.deallocate();
            }catch(Exception e){}
            try {
                player.close();
            }catch(Exception e){}
            synchronized(this) {
                this.notifyAll();
            }
        }
       }catch(Exception e){
       	new StringBuffer("Speaker playerUpdate:").append(e.toString()).toString();
       GameApp.hookStop();
       }
    }
}
