/*
 * Plays sounds on one background thread. The static play methods create the single instance on
 * demand, append a request to its queue under the instance's lock and call notifyAll; run takes
 * requests in arrival order and hands each stream to a consumer class loaded by name.
 * ensureInstance calls init every time, so voice loading and thread start are retried until the
 * voice library is available.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * 负责处理声音信息
 */
public final class SoundManager extends Thread{
	private VoiceLibrary voices=null;
	private static SoundManager instance=null;
	//放置请求声音的队列
	private Vector queue=new Vector();
	private volatile boolean stopped=false;
	//为true时不播放语音，默认为false
	private volatile boolean enabled=false;
	
	SoundManager(){
		init();
	}
	
    private void init(){
        if(voices==null){
            // The thread starts only once a library is obtained, after which voices is non-null,
            // so a later init skips start.
            if(PrefsCache.getIntOrDefault("sound_enable",1)==1){
                voices=VoiceLibrary.getInstance();
                if(voices!=null){
                    start();
                }
            }
        }
    }
    //提供打开关闭功能
	public static void setEnabled(boolean enable){
		SoundManager man=ensureInstance();
		if(man==null)return;
		if(man.enabled!=enable){
			man.enabled=enable;
			// Clearing enabled means voice plays, so the voice-on message is shown in that case.
			if(!enable)
				GameApp.showMessageTimed("语音开启！",2);
			else
				GameApp.showMessageTimed("语音关闭！",2);
		}
	}

	public static boolean isEnabled(){
		SoundManager man=ensureInstance();
		if(man!=null) return man.enabled;
		else
			return false;
	}
	
	private static SoundManager ensureInstance(){
		if(instance==null)instance=new SoundManager();
        instance.init();
		return instance;
	}
	
	/**
	 * 将以空格分隔的词语加入语音播放队列
	 * @param files
	 */
	public static void playSequence(String files){
		SoundManager man=ensureInstance();
		if(man==null)return ;
        synchronized(man){
    	 	try{
    	 		if((man.voices==null)||(man.enabled))return;
    	 		Vector v=Utils.splitString(files, " ");
    	 		String[] f=new String[v.size()];
    	 		for(int i=0;i<f.length;i++){
    	 			f[i]=(String)v.elementAt(i);
    	 		}
    	 		man.queue.addElement(new SoundRequest(1,f));
    	 		man.notifyAll();
    	 	}catch(Exception ex){GameApp.hookResume();}
        }
	}
	/**
	 * 将单个资源文件加入播放队列
	 * @param file
	 */
	public static void playFile(String file){
		SoundManager man=ensureInstance();
		if(man==null)return ;
		synchronized(man){
        		try{
        	 		if((man.voices==null)||(man.enabled))return;
        	 		man.queue.addElement(new SoundRequest(0,file));
        	 		man.notifyAll();
        		}catch(Exception ex){
        			GameApp.hookResume();
        		}
        }
	}

	public final void run(){
		while(true){
			try{
				SoundRequest sm=null;
				synchronized(this){
					while(queue.size()==0){
						this.wait();
					}
					sm=(SoundRequest)queue.firstElement();
					queue.removeElementAt(0);
				}
				StreamConsumer consumer=(StreamConsumer)Class.forName("SoundPlayer").newInstance();
				String format="wav";
				int waitTime=0;
				InputStream in=null;
				//本地文件播放模式，采用字符串模式
				if(sm.kind==0){
					in=this.getClass().getResourceAsStream(sm.args[0]);
					// Format is the path's last three characters, e.g. "/res/a.mid" gives "mid".
					format=sm.args[0].substring(sm.args[0].length()-3);
				}else{
					byte[] b=this.voices.getVoiceStream(sm.args);
					// Sleeps roughly the clip length afterwards: 16384 bytes gives 2000 ms.
					waitTime=(1000*b.length)/8192;
					in=new ByteArrayInputStream(b);
				}
				consumer.consume(format,in);
				in.close();
				Thread.sleep(waitTime);
			}catch(Exception e){
				;
			}
		}
	}
}
