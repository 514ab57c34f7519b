/**
 * Callback receiving a Request once it finishes, fails, is withdrawn, or cannot be sent.
 */
public abstract interface ResponseListener
{
    public abstract void onResult(Request request);
}
