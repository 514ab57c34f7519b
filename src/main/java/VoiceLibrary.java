/*
 * Builds playable WAV data from recorded word clips. The constructor reads an index resource whose
 * line i names the word stored in /res/voice/i.dat; getVoiceStream loads each requested word
 * through loadWord, joins the raw samples, and addWavHeader prepends a 44-byte header sized to the
 * result. getInstance returns null and shows a message when the index is missing, leaving instance
 * null so a later call retries.
 */
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * 读取已经录制好的发音包，将其转换成可播放的WAV流
 */
public final class VoiceLibrary {
	private static VoiceLibrary instance=null;
	private boolean loaded=false;
	private Hashtable wordIndex=new Hashtable();

	/**
	 * 获取声音库实例
	 * @return 声音库，声音数据不存在时返回null
	 */
	public static VoiceLibrary getInstance(){
		if(instance==null){
			try{
				instance=new VoiceLibrary();
			    if(!instance.loaded){
				    GameApp.showMessageTimed("语音数据不存在，请安装语音包！",10);
					instance=null;
				}
			}catch(Exception e){GameApp.hookResume();}
		}
		return instance;
	}
	
	/**
	 * 在流量的前端加人信息头
	 * @param b 声音数据
	 */
	private static byte[] addWavHeader(byte[] b){
		//定义8KHz单声道的首部信息
		int[] head=new int[] { 'R', 'I', 'F', 'F','S', 4, 0, 0, 'W', 'A', 'V', 'E',
				'f', 'm', 't', ' ',  /*fmt chunk*/
				16, 0, 0, 0, /*length of fmt, 16 bits for PCM*/ 
				1, 0,/*compression code*/
				1, 0,  /*1 for mono*/
				(byte)(8000 & 0x000000FF), (byte)((8000 & 0x0000FF00) >> 8), 
				(byte)((8000 & 0x00FF0000) >> 16), (byte)((8000 & 0xFF000000) >> 24), 
				(byte)(8000 & 0x000000FF), (byte) ((8000 & 0x0000FF00) >> 8), 
				(byte)((8000 & 0x00FF0000) >> 16), (byte)((8000 & 0xFF000000) >> 24), 
				1, 0,   
				8, 0,   /*8-bit*/
				'd', 'a', 't', 'a',  'a', 4, 0, 0 };
		
		final int totalAudioLen=b.length;  
		final int totalDataLen = totalAudioLen + 44 - 8;  
		// Sizes are little-endian: 1000 audio bytes give RIFF size 1036 = 0x40C at bytes 4..7 (0C
		// 04 00 00) and data size 0x3E8 at bytes 40..43.
		head[4] = totalDataLen & 0xff;  
		head[5] = (totalDataLen >> 8) & 0xff;  
		head[6] = (totalDataLen >> 16) & 0xff;  
		head[7] = (totalDataLen >> 24) & 0xff;  
		head[40] = totalAudioLen & 0xff;  
		head[41] = (totalAudioLen >> 8) & 0xff;  
		head[42] = (totalAudioLen >> 16) & 0xff;  
		head[43] = (totalAudioLen >> 24) & 0xff; 
		
		ByteArrayOutputStream os=new ByteArrayOutputStream(44);
		// write(int) keeps the low 8 bits of each entry.
		for(int i=0;i<head.length;i++)
			os.write(head[i]);
		
		os.write(b,0,b.length);
		b=os.toByteArray();
		try{
			os.close();
		}catch(Exception e){}
		return b;
	}
	
	private VoiceLibrary(){
		try{
			byte[] b=Utils.loadBytes("/res/voice/index.dat",true);
			if(b!=null){
				String s=new String(b,"UTF-8");
				String[] words=Utils.splitByChar(s,'\n');
				for(int i=0;i<words.length;i++){
					// trim drops a trailing carriage return; a repeated word keeps its last line
					// number.
					wordIndex.put(words[i].trim(),new Integer(i));
				}
				loaded=true;
			}
		}catch(Exception e){
			GameApp.hookResume();
            new StringBuffer("Init Voice :").append(e.toString()).toString();
            GameApp.hookPause();
        }
	}
	
    /**
     * 读取某个文字的发音数据，如带有WAV首部则将其去掉
     * @see VoiceLibrary#addWavHeader
     * @param word
     */
	private byte[] loadWord(String word){
		byte[] b=null;
		if(wordIndex.containsKey(word)){
			try{
                Integer i=(Integer)wordIndex.get(word);
                b=Utils.loadBytes("/res/voice/"+i.intValue()+".dat",true);
                // The 44-byte header is stripped only when the file is longer than 44 bytes and
                // starts with RIFF, so raw files pass through unchanged.
                if((b!=null)&&(b.length>44)&&
                        (((int)b[0]=='R')&&((int)b[1]=='I')&&((int)b[2]=='F')&&((int)b[3]=='F'))){
                    byte[] c=new byte[b.length-44];
                    System.arraycopy(b,44,c,0,c.length);
                    b=c;
                }
			}catch(Exception e){
				new StringBuffer("Read Words ").append(word).append(" ").append(e.toString()).toString();
				GameApp.hookPause();
            }
		}else{
			new StringBuffer("No such voice ").append(word).append(" ").append(wordIndex.size()).toString();
			GameApp.hookPause();
        }
		return b;
	}
	
	/**
	 * 读取发音包
	 * @param types
	 * @return byte[] 可以直接播放的声音源
	 */
	public final byte[] getVoiceStream(String[] types){
		byte[] b=null;
		try{
			ByteArrayOutputStream os=new ByteArrayOutputStream();
			for(int i=0;i<types.length;i++){
				byte[] word=loadWord(types[i]);
				if(word!=null)
					os.write(word);
				else{
					 // Unknown or unreadable words become 2000 bytes of 0x80, the 8-bit PCM
					 // midpoint: a quarter second of silence at 8000 samples per second.
					 for (int j = 0; j < 2000; j++)  
                           os.write((byte) 0x0080); 
				}
			}
			byte[] data=os.toByteArray();
			os.close();
			return addWavHeader(data);
		}catch(Exception e){
			GameApp.hookResume();
            new StringBuffer("getVoiceStream :").append(e.toString()).toString();
            GameApp.hookPause();
        }
		// null on failure; SoundManager.run then fails on b.length and drops the request.
		return b;
	}
}
