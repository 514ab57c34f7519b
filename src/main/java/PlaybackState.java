/**
 * Holds an owner's key-repeat state: start stores the key code in retryCount, takes the timestamp
 * from GameApp.startMillis, sets paused and clears dirty; reset clears both flags. config comes
 * from the owner's events.
 */
final class PlaybackState {

    private UiCanvas owner = null;
    long timestamp = 0;
    boolean paused;
    boolean dirty;
    int retryCount = 0;
    MessageQueue config = null;
	public PlaybackState(UiCanvas owner){
		this.owner = owner;
		config = owner.events;
    }
    /**
     * Starts timing the repeat of a held key from now.
     */
    public final void start(int keyCode){
    	retryCount = keyCode;
    	timestamp = GameApp.startMillis;
    	dirty = false;
    	paused = true;
    }
    public final void reset(){
    	paused = false;
    	dirty = false;
    }
}
