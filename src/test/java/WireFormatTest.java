import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The server wire format, through the program's own codec: a request token as Request builds it,
 * and a reply frame as Request reads it back.
 */
public class WireFormatTest {
	@Test
	public void requestTokenCarriesTheTreeAndAReplyFrameIsReadBack() {
		Request request = new Request(7L, null, 1, null);
		request.addStringChild("rs", "user.loginEx");
		request.addStringChild("acct", "帐号");
		request.addLongChild("acct_type", 3);
		byte[] plain = Base64Codec.unmask(Base64Codec.decode(request.getSessionToken()));
		byte[] tree = new byte[plain.length - 8];
		System.arraycopy(plain, 8, tree, 0, tree.length);
		JsonItem sent = new JsonItem();
		assertTrue(sent.parseBinary(tree));
		assertEquals("user.loginEx", sent.getStringByKey("rs"));
		assertEquals("帐号", sent.getStringByKey("acct"));
		assertEquals(3, sent.getIntByKey("acct_type"));

		JsonItem reply = new JsonItem(11, null, null);
		reply.putLong(null, 0);
		reply.putString(null, "session-1");
		byte[] payload = reply.toBytes();
		byte[] answer = new byte[12 + payload.length];
		System.arraycopy(plain, 0, answer, 0, 8);
		System.arraycopy(payload, 0, answer, 12, payload.length);
		String b64 = Base64Codec.encode(Base64Codec.maskWithRandomKey(answer));
		assertTrue(request.parseResponse(("junk@@@@@" + b64.length() + "@" + b64).getBytes()));
		assertEquals(0, request.getParsedResponse().getIntAt(0));
		assertEquals("session-1", request.getParsedResponse().getStringAt(1));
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
