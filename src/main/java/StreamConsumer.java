/*
 * Callback that receives an input stream together with a key.
 */
import java.io.InputStream;

public interface StreamConsumer {

	public void consume(String key, InputStream stm);

}
