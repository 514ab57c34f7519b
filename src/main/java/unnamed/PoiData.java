/*
 * Point-of-interest record that converts to and from backtick-separated text and builds a display
 * label. create sets the category, which is not part of the text, and then parses.
 */
package unnamed;

import java.util.Vector;

public final class PoiData extends StringFixer {
	public int category = -1;
	public int kind = 0;
	public String title = "";
	public GeoPoint position = new GeoPoint(0, 0);
	public String address = "";
	public String phone = "";
	public String website = "";
	public String email = "";
	public String remark = "";
	public int state = 0;

	/**
	 * Runs fixQuotes on every text field in place before serializing, so calling toString changes
	 * the object. Output:
	 * `1`kind`title`lon`lat`positionState`address`phone`website`email`remark`state`.
	 */
	public final String toString() {
		title = StringFixer.fixQuotes(this.title);
		this.address = StringFixer.fixQuotes(this.address);
		this.phone = StringFixer.fixQuotes(this.phone);
		this.website = StringFixer.fixQuotes(this.website);
		this.email = StringFixer.fixQuotes(this.email);
		this.remark = StringFixer.fixQuotes(this.remark);
		return new StringBuffer("`1`").append(this.kind)
				.append('`').append(this.title)
				.append('`').append(this.position.lon)
				.append('`').append(this.position.lat)
				.append('`').append(((GeoPoint) this.position).state)
				.append('`').append(this.address)
				.append('`').append(this.phone)
				.append('`').append(this.website)
				.append('`').append(this.email)
				.append('`').append(this.remark)
				.append('`').append(this.state)
				.append('`').toString();
	}

	/**
	 * Appends one of three suffixes: one for state 0 with kind 0, one for state 0 with any other
	 * kind, and one for any non-zero state.
	 */
	public final String getLabel() {
		return new StringBuffer(String.valueOf(this.title))
				.append(this.state == 0 ? this.kind == 0 ? "(本地)" : "(网络)"
						: "(已发布)").toString();
	}

	/**
	 * Text starting with a backtick follows the toString layout, so index 2 is kind after the
	 * leading empty field and the 1 marker. Any other text is pipe-separated kind|title|lon|lat
	 * with an optional remark, and the remaining fields keep their defaults.
	 */
	private PoiData parse(String s) {
		if (s.startsWith("`")) {
			String[] fields = CommonUtils.splitByChar(s, '`');
			this.kind = Integer.parseInt(fields[2]);
			this.title = fields[3];
			this.position.lon = Integer.parseInt(fields[4]);
			this.position.lat = Integer.parseInt(fields[5]);
			((GeoPoint) this.position).state = (byte) Integer
					.parseInt(fields[6]);
			this.address = fields[7];
			this.phone = fields[8];
			this.website = fields[9];
			this.email = fields[10];
			this.remark = fields[11];
			this.state = Integer.parseInt(fields[12]);
		} else {
			Vector vector = CommonUtils.splitEscaped('|', s);
			this.kind = Integer.parseInt((String) vector.elementAt(0));
			this.title = (String) vector.elementAt(1);
			this.position.lon = Integer.parseInt((String) vector.elementAt(2));
			this.position.lat = Integer.parseInt((String) vector.elementAt(3));
			if (vector.size() >= 5) {
				this.remark = (String) vector.elementAt(4);
			}
		}
		return this;
	}

	public static PoiData create(int category, String str) {
		PoiData newdata = new PoiData();
		newdata.category = category;
		return newdata.parse(str);
	}

	/**
	 * Twelve category names.
	 */
	public static final String[] CATEGORY_NAMES = { "地名", "促销", "活动", "租售", "交友",
			"新闻", "健身", "娱乐", "餐饮", "设施", "机构", "其他" };
}
