/*
 * Holds one anchor and converts it to and from the string kept in the record store. toString
 * sanitizes the text fields in place, moves the position to state 1 and writes a
 * backtick-separated row with a version mark. fromRecord reads that row, or an older '|' layout,
 * back into a record. getDisplayName adds a status suffix built from published, serverId and
 * synced.
 */
import java.util.Vector;

public final class AnchorRecord extends TextSanitizer {
	/**
	 * The order fixes the option indices of the edit form's category choice.
	 */
	public static final String[] CATEGORY_NAMES = { "地名", "户外", "活动", "交友",
			"交易", "健身", "娱乐", "餐饮", "其他" };
	/**
	 * -1 means the record has no store row yet; saveRecord adds such records.
	 */
	public int recordId = -1;
	/**
	 * 0 marks a record that exists only locally.
	 */
	public int serverId = 0;
	public String name = "";
	public Waypoint position = new Waypoint(0, 0);
	public String category = "";
	public String keyword = "";
	public String phone = "";
	public String address = "";
	public String intro = "";
	public String group = "";
	public int published = 0;
	/**
	 * 1 marks local edits not yet sent to the server.
	 */
	public int synced = 0;

	/**
	 * Changes the record itself: six text fields are sanitized and the position is converted by
	 * changeState(1) when it is in another state, so the written x and y belong to state 1.
	 */
	public final String toString() {
		this.name = TextSanitizer.sanitize(this.name);
		this.category = TextSanitizer.sanitize(this.category);
		this.keyword = TextSanitizer.sanitize(this.keyword);
		this.phone = TextSanitizer.sanitize(this.phone);
		this.address = TextSanitizer.sanitize(this.address);
		this.intro = TextSanitizer.sanitize(this.intro);
		if (this.position.state != 1) {
			this.position.changeState((byte) 1);
		}

		// Starts with a backtick, so splitting gives an empty parts[0], version 2 in parts[1],
		// serverId in parts[2] and so on, the indices fromRecord reads. Example: serverId 5, name
		// "A" starts "`2`5`A`".
		return (new StringBuffer()).append('`').append(2).append('`')
				.append(this.serverId).append('`').append(this.name)
				.append('`').append(this.position.x).append('`')
				.append(this.position.y).append('`').append(this.position.state)
				.append('`').append(this.category).append('`')
				.append(this.keyword).append('`').append(this.phone)
				.append('`').append(this.address).append('`')
				.append(this.intro).append('`').append(this.published)
				.append('`').append(this.group).append('`').append(this.synced)
				.append('`').toString();
	}

	public final String getDisplayName() {
		// Suffix order: published wins with "(已发布)", then serverId 0 gives "(本地)", then synced 0
		// gives "(网络)", else "(网络-未同步)". Example: unpublished local "Park" shows "Park(本地)".
		return (new StringBuffer()).append(this.name)
				.append(this.published == 0 ? (this.serverId == 0 ? "(本地)"
								: (this.synced == 0 ? "(网络)" : "(网络-未同步)"))
						: "(已发布)").toString();
	}

	public static AnchorRecord fromRecord(int recordId, String data) {
		AnchorRecord record = new AnchorRecord();
		record.recordId = recordId;
		// A leading backtick selects the current layout; anything else is read as the older
		// layout.
		if (data.startsWith("`")) {
			String[] parts = Utils.splitByChar(data, '`');
			record.serverId = Integer.parseInt(parts[2]);
			record.name = parts[3];
			record.position.x = Integer.parseInt(parts[4]);
			record.position.y = Integer.parseInt(parts[5]);
			// An empty state field reads as state 0.
			if ("".equals(parts[6])) {
				record.position.state = 0;
			} else {
				record.position.state = (byte) Integer.parseInt(parts[6]);
			}

			record.category = parts[7];
			record.keyword = parts[8];
			record.phone = parts[9];
			record.address = parts[10];
			record.intro = parts[11];
			record.published = Integer.parseInt(parts[12]);
			// group and synced are optional, so rows written before those fields existed still
			// load, with the defaults "" and 0.
			if (parts.length > 13) {
				record.group = parts[13];
			}

			if (parts.length > 14 && !parts[14].equals("")) {
				record.synced = Integer.parseInt(parts[14]);
			}
		} else {
			// Older '|'-separated record layout
			Vector fields = Utils.parseEscapedList('|', data);
			record.serverId = Integer.parseInt((String) fields
					.elementAt(0));
			record.name = (String) fields.elementAt(1);
			record.position.x = Integer.parseInt((String) fields
					.elementAt(2));
			record.position.y = Integer.parseInt((String) fields
					.elementAt(3));
			if (fields.size() >= 5) {
				record.intro = (String) fields.elementAt(4);
			}
		}

		return record;
	}
}
