/*
 * One stored message parsed from a backtick-separated line with five fields: id, contact id,
 * content, direction flag and type. toString writes the same five fields back in the same order.
 * getPosition extracts a $POSITION$<number>$ token from the content as a Waypoint, and
 * getTextWithoutPosition returns the content with that token cut out.
 */
import java.util.Vector;

public final class MessageRecord {
	public int index;
	public long messageId;
	public int contactId;
	public String content;
	public boolean outgoing;
	private String type = "text";

	public MessageRecord(String file, int index) {
		try {
			// Any parse failure is printed, and every field not yet set keeps its default, so type
			// stays "text".
			Vector splits = Utils.splitString(file, "`");
			this.index = index;
			this.messageId = Long.parseLong(splits.elementAt(0).toString());
			this.contactId = Integer.parseInt(splits.elementAt(1).toString());
			this.content = splits.elementAt(2).toString();
			// A flag of "0" marks an outgoing message, matching what toString writes.
			this.outgoing = splits.elementAt(3).equals("0");
			this.type = splits.elementAt(4).toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final Waypoint getPosition() {
		if (content == null) {
			return null;
		}
		try {
			int beginIndex = content.indexOf("$POSITION$");
			if (beginIndex >= 0) {
				// 10 is the length of "$POSITION$", so the search for the closing $ starts just
				// after the marker.
				int finalIndex = content.indexOf("$", beginIndex + 10);
				if (finalIndex >= 0) {
					String number = content.substring(beginIndex + 10, finalIndex);
					if (number.equals("")) {
						return null;
					}
					long p = Long.parseLong(number);
					// The low 32 bits become x and the high 32 bits become y; 8589934597 gives x 5
					// and y 2.
					return new Waypoint((int) p, (int) (p >>> 32),
							(byte) 3);
				}
			}
		} catch (Exception err) {
		}
		return null;
	}

	public final String getTextWithoutPosition() {
		// Without a complete token, the result stays the empty string rather than the content.
		String rtn = "";
		if (content != null) {
			try {
				int beginIndex = content.indexOf("$POSITION$");
				if (beginIndex >= 0) {
					int finalIndex = content.indexOf("$", beginIndex + 10);
					if (finalIndex >= 0) {
						String number = content.substring(beginIndex + 10,
								finalIndex);
						if (number.equals("")) {
						}

						// Drops the marker, the number and both $ delimiters, keeping the text on
						// either side.
						rtn = content.substring(0, beginIndex)
								+ content.substring(finalIndex + 1);
					}
				}
			} catch (Exception err) {
			}

		}
		return rtn;
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(messageId).append('`').append(contactId).append('`').append(
				content).append('`');
		if (outgoing) {
			sb.append(0);
		} else {
			sb.append(1);
		}
		sb.append('`').append(type);
		return sb.toString();
	}
}
