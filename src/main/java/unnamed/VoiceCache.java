/*
 * Maps voice clip names to clip numbers and builds 8-bit mono 8000 Hz WAV data by joining the
 * clips of the given words. The stored "sound_source" option picks where data is read from: 0
 * means bundled resources, with the file store as a fallback for the index (and used for clips on
 * Palm platforms); any other value means files under the stored image cache directory. Each line
 * of index.dat is a name, and its line number i selects the clip file i.dat. getInstance returns
 * null until an index loads.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class VoiceCache {
	public static VoiceCache instance=null;
	public boolean loaded=false;
	public Hashtable indexMap = new Hashtable();
	
	public static VoiceCache getInstance(){
		if (instance == null) {
			try {
				instance = new VoiceCache();
				// When no index was loaded, the instance is discarded after showing a message, so
				// a later call tries again, for example after a voice pack is installed.
				if (!instance.loaded) {
					AppController.showMessage("语音数据不存在，请安装语音包！", 10);
					instance = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return instance;
	}
	
	private static byte[] wrapAsWav(byte[] data) {
		byte[] header = null;
		int[] h = new int[44];
		h[0] = 'R'; /* RIFF */
		h[1] = 'I';
		h[2] = 'F';
		h[3] = 'F';
		// Little-endian RIFF size, equal to the data length plus 36. For 2000 data bytes this is
		// 2036 = 0x07F4, so h[4] is 0xF4 and h[5] is 0x07.
		h[4] = ((data.length + 44 - 8) & 0xff);/* riff chunk size (file size - 8) */
		h[5] = ((data.length + 44 - 8) & 0xff00) >> 8;
		h[6] = ((data.length + 44 - 8) & 0xff0000) >> 16;
		h[7] = ((data.length + 44 - 8) & 0xff000000) >> 24;
		h[8] = 'W'; /* WAVE */
		h[9] = 'A';
		h[10] = 'V';
		h[11] = 'E';
		h[12] = 'f'; /* 'fmt ' */
		h[13] = 'm';
		h[14] = 't';
		h[15] = ' ';
		h[16] = 16; /* format-chunk-size (16) */
		h[17] = 0;
		h[18] = 0;
		h[19] = 0;
		h[20] = 1; /* sample-format (PCM) */
		h[21] = 0;
		h[22] = 1; /* channel-count (1:mon,2:stereo) */
		h[23] = 0;
		h[24] = 0x40; /* sample rate 8000 */
		h[25] = 0x1F;
		h[26] = 0;
		h[27] = 0;
		h[28] = 0x40; /* byte rate 8000 */
		h[29] = 0x1f;
		h[30] = 0;
		h[31] = 0;
		h[32] = 1; /* block align */
		h[33] = 0;
		h[34] = 8 * 1;/* bits per sample */
		h[35] = 0;
		h[36] = 'd'; /* 'data' */
		h[37] = 'a';
		h[38] = 't';
		h[39] = 'a';
		h[40] = ((data.length & 0xff));/* data-chunk-size */
		h[41] = (((data.length) & 0xff00) >> 8);
		h[42] = (((data.length) & 0xff0000) >> 16);
		h[43] = (((data.length) & 0xff000000) >> 24);

		ByteArrayOutputStream bos = new ByteArrayOutputStream(44);
		for (int i = 0; i < h.length; i++) {
			// write(int) keeps only the low 8 bits of each header value.
			bos.write(h[i]);
		}
		bos.write(data, 0, data.length);
		data = bos.toByteArray();
		try {
			bos.close();
		} catch (Exception e) {
		}

		return data;
	}
	
	private static byte[] readAll(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		byte[] buf=new byte[1024];
		int n;
		while((n=is.read(buf,0,buf.length))!=-1)
			bos.write(buf,0,n);
		return bos.toByteArray();
	}
	
	private VoiceCache(){
		try{
			int source=StoreData.getIntOrDefault("sound_source", 0);
			if(source==0){
				InputStream is=getClass().getResourceAsStream("/res/voice/index.dat");
				CacheFile file=null;
				if(is==null){
					file = AppController.getFileStore();
					file.openFor("res/voice/index.dat");
					is=file.openStream();
				}
				byte[] data=readAll(is);
				is.close();
				if(file!=null)
					file.closeFile();
				String text=new String(data, "UTF-8"); 
				String[] voices=CommonUtils.splitByChar(text, '\n');
				for(int i=0;i<voices.length;i++){
					// The trimmed line text is the key. A duplicate name keeps the last line
					// number, and blank lines map the empty string.
					indexMap.put(voices[i].trim(), new Integer(i));
				}
				loaded=true;
			}else{
				String path=StoreData.getString("ImageCacheDir");
				if(path != null && !"".equals(path)){
					CacheFile file = ImageCacheUtil.newCache();
					if(file.fileExists("voice/index.dat")){
						file.openFor("voice/index.dat");
						byte[] data=new byte[file.getSize()];
						file.read(data, 0, data.length);
						file.closeFile();
						String text=new String(data, "UTF-8"); 
						String[] voices=CommonUtils.splitByChar(text, '\n');
						for(int i=0;i<voices.length;i++){
							indexMap.put(voices[i].trim(), new Integer(i));
						}
						loaded=true;
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			String msg = "Init Voice :" + ex.toString();
		}
	}
	
	private byte[] loadVoice(String word){
		byte[] data=null;
		if(indexMap.containsKey(word)){
			try {
				Integer index=(Integer) indexMap.get(word);
				InputStream is=null;
				CacheFile file=null;
				int source=StoreData.getIntOrDefault("sound_source", 0);
				if(source==0){
					String path="/res/voice/"+index.intValue()+".dat";
					if(AppController.getPlatform().startsWith("Palm")){
						file = AppController.getFileStore();
						file.openFor("res/voice/"+index.intValue()+".dat");
						is=file.openStream();
					}else{
						is=this.getClass().getResourceAsStream(path);
					}
				}else{
					file = ImageCacheUtil.newCache();
					file.openFor("voice/"+index.intValue()+".dat");
					int fsize=file.getSize();
					// Each clip file starts with its own 44-byte header, which is skipped so only
					// raw samples are joined; a file of 44 bytes or less yields null and becomes
					// silence in buildVoiceStream.
					if(fsize>44){
						data=new byte[fsize-44];
						file.skip(44);
						file.read(data, 0, data.length);
					}
					file.closeFile();
					return data;
				}
				byte[] all=readAll(is);
				int size=all.length;
				if(size>44){
					data=new byte[size-44];
					System.arraycopy(all,44,data,0,data.length);
				}
				is.close();
				if(file!=null)
					file.closeFile();
			}catch (Exception ex){
				String msg = "Read Words "+word+" "+ex.toString();
			}
		}else{
			String msg = "No such voice "+word+ " "+indexMap.size();
		}
		return data;
	}
	
	public final byte[] buildVoiceStream(String[] words){
		byte[] data=null;
		try{
			ByteArrayOutputStream os=new ByteArrayOutputStream();
			for(int i=0;i<words.length;i++){
				byte[] tmp=loadVoice(words[i]);
				if(tmp!=null){
					os.write(tmp);
				}else{
					// silence for a missing word
					for(int j=0;j<2000;j++)
						os.write(128);
				}
			}
			byte[] raw=os.toByteArray();
			os.close();
			// One shared header wraps all joined samples; on any exception the method returns
			// null.
			return wrapAsWav(raw);
		}catch(Exception ex){
			ex.printStackTrace();
			String msg = "getVoiceStream :" + ex.toString();
		}
		return data;
	}
	
}
