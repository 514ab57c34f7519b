/**
 * Row model for one track holding its name, point count and upload count, with recording,
 * uploading and downloading kept as bits 0x1, 0x2 and 0x8 of flags; each setter sets or clears
 * only its own bit within the low byte. Whether the track is shown is not stored but read from the
 * settings store by name.
 */
final class TrackEntry {
    private int flags = 0;
    private SettingsStore manager = GameApp.getSettingsStore();
    int pointCount = 0;
    int uploadCount;
    String name = null;
    
    TrackEntry(String name,int count){
    	this.name = name;
    	pointCount = count;
    }
    final boolean isRecording(){
    	if((flags&0x1)>0)return true;
    	return false;
    }
    final boolean isUploading(){
    	if((flags&0x2)>0)return true;
    	return false;
    }
    final boolean isShown(){
    	return this.manager.isEnabled(this.name);
    }
    final boolean isDownloading(){
    	if((flags&0x8)>0)return true;
    	return false;
    }
    final void setRecording(boolean value){
    	if(value){
    		flags |= 0x1;
    	}else{
    		flags &= 0xfe;
    	}
    }
    final void setUploading(boolean value){
    	if(value){
    		flags |= 0x2;
    	}else{
    		flags &= 0xfd;
    	}
    }
    final void setDownloading(boolean value){
    	if(value){
    		flags |= 0x8;
    	}else{
    		flags &= 0xf7;
    	}
    }
}
