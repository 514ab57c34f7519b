/**
 * Applies a user-entered rename: null or empty input is ignored, an invalid file name shows a
 * message, and a valid one goes to putString(oldName, s); only on success are the entry's name and
 * its row at index updated.
 */
final class RenameCallback implements ResultCallback{
	private TrackListScreen owner;
	private final String oldName;
	private final TrackEntry track;
	private final int index;
	
	RenameCallback(TrackListScreen owner, String oldName,TrackEntry track,int index){
		this.owner = owner;
		this.oldName = oldName;
		this.track = track;
		this.index = index;
	}
	
	public final void onResult(int cmd, String s, Object tag) {
		if(s!=null && !"".equals(s)){
			if(Utils.isValidFileName(s)){
				if(owner.trackManager.putString(oldName, s)){
					track.name = s;
					owner.refreshItem(index);
				}
			}else{
				Utils.showMessage("文件名非法");
			}
		}
	}
}
