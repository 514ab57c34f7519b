public interface ResultCallback2 {

	public void onResult(ImageCallback content);

	public void onCancel();

}
