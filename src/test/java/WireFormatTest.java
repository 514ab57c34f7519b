import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The server wire format, through the program's own codec: a request token as Request builds it
 * goes to the server stand-in, and the frame it answers is read back by Request.
 */
public class WireFormatTest {
	@Test
	public void aRequestTokenReachesTheStandInAndItsReplyFrameIsReadBack() throws Exception {
		Request request = new Request(7L, null, 1, null);
		request.addStringChild("rs", "common.checkVer");
		request.addStringChild("version", "5.3 R1 中文");
		java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
				+ StandInServer.start(0) + "/api/v5.php?type=1").openConnection(java.net.Proxy.NO_PROXY);
		http.setDoOutput(true);
		http.getOutputStream().write(request.getSessionToken().getBytes("US-ASCII"));
		java.io.InputStream in = http.getInputStream();
		java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			reply.write(b);
		}
		assertTrue(request.parseResponse(reply.toByteArray()));
		assertEquals(0, request.getParsedResponse().getIntAt(0));
		assertEquals("版本 5.3 R1 中文 可用", request.getParsedResponse().getStringAt(2));
	}

	@Test
	public void aReplyWithAnotherAuthKeyIsRefused() {
		Request request = new Request(1L, null, 1, null);
		request.addStringChild("rs", "common.checkVer");
		byte[] plain = Base64Codec.unmask(Base64Codec.decode(request.getSessionToken()));
		byte[] answer = new byte[12];
		Utils.writeInt(answer, 0, Utils.readInt(plain, 0) + 1);
		String b64 = Base64Codec.encode(Base64Codec.maskWithRandomKey(answer));
		assertTrue(!request.parseResponse(("@@@@@" + b64.length() + "@" + b64).getBytes()));
	}
}
