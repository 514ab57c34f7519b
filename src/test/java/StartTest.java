import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: check-in, register and log in through the program's pages reach the map screen. */
public class StartTest {
	@Test
	public void registerAndLogInReachTheMapScreen() throws Exception {
		Phone.logIn("starter", "secret1");
		assertTrue(GameApp.getCurrentPage() instanceof MapScreen);
		assertEquals("starter", PrefsCache.get("account_id"));
	}
}
