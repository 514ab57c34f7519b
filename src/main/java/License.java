/*
 * Stores, checks and removes per-package licenses in app settings. "LICENSE" holds the installed
 * package names joined by '`'. "LIC_" + package holds Base64 of encodeBytes over
 * "serial`type`expiry`installId`time". checkLicense reads that record and grades it.
 * reloadLicenses sends each serial to the server with a License as listener, and onResult deletes
 * the package whose serial the server returns with result 0.
 */
import java.util.Random;

public final class License implements ResponseListener {
	public static int permanentType = 0;
	public static int trialType = 1;

	private String serial = null;
	public int type = 0;
	public String expiry = null;
	private String deviceId = null;

	/**
	 * Get license from local storage.
	 */
	public static License parseLicense(String pkg) {
		String base64;
		if ((base64 = GameApp.getStringSetting(
				"LIC_" + pkg, "")).equals("")) {
			return null;
		}
		// Reverses saveLicense: Base64 first, then decodeBytes. Any missing field or bad type
		// number falls to the catch and yields null.
		byte[] data = Base64Codec.decode(base64);
		data= decodeBytes(data);
		try {
			License lic = new License();
			String str = new String(data, "UTF-8");
			String[] parts = Utils.splitByChar(str, '`');
			lic.serial = parts[0];
			lic.type = Integer.parseInt(parts[1]);
			lic.expiry = parts[2];
			lic.deviceId = parts[3];
			return lic;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static boolean hasLicense(String pkg) {
		if (parseLicense(pkg) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 for no or rejected license, 0 for valid, -2 for an expired trial, and 1 to 7 for
	 * a trial ending within that many days. A record whose device or check fields do not match is
	 * removed and gives -1.
	 */
	public static int checkLicense(String pkg) {
		License lic;
		if ((lic = parseLicense(pkg)) == null) {
			return -1;
		}
		if (lic.type == License.permanentType) {
			if (lic.expiry.equals(GameApp.soundSettings.getName())
					&& lic.deviceId
							.equals(String.valueOf(GameApp.installId))) {
				return 0;
			} else {
				removeLicense(pkg);
			}
		} else if (lic.type == License.trialType) {
			if (lic.deviceId.equals(String
					.valueOf(GameApp.installId))) {
				// Compares formatted date strings as text. Each step adds one more day (86400000
				// ms). With expiry 1.5 days away, now and now+1 day sort before it, now+2 days
				// sorts after it, so 2 is returned. Expiry more than seven days away gives 0.
				if (Utils.formatDateTime(System.currentTimeMillis()).compareTo(
						lic.expiry) > 0) {
					return -2;
				}
				else if (Utils.formatDateTime(System.currentTimeMillis()
						+ 86400000L).compareTo(
						lic.expiry) > 0) {
					return 1;
				} else if (Utils.formatDateTime(System.currentTimeMillis()
						+ 172800000L).compareTo(
						lic.expiry) > 0) {
					return 2;
				} else if (Utils.formatDateTime(System.currentTimeMillis()
						+ 259200000L).compareTo(
						lic.expiry) > 0) {
					return 3;
				} else if (Utils.formatDateTime(System.currentTimeMillis()
						+ 345600000L).compareTo(
						lic.expiry) > 0) {
					return 4;
				} else if (Utils.formatDateTime(System.currentTimeMillis()
						+ 432000000L).compareTo(
						lic.expiry) > 0) {
					return 5;
				} else if (Utils.formatDateTime(System.currentTimeMillis()
						+ 518400000L).compareTo(
						lic.expiry) > 0) {
					return 6;
				} else if (Utils.formatDateTime(System.currentTimeMillis()
						+ 604800000L).compareTo(
						lic.expiry) > 0) {
					return 7;
				}
				else {
					return 0;
				}
			} else {
				/* license from other device... */
				removeLicense(pkg);
			}
		}
		return -1;
	}

	/**
	 * List all installed licenses.
	 */
	public static String[][] listLicenses() {
		String lic;
		if (!(lic = GameApp.getStringSetting(
				"LICENSE", "")).equals("")) {
			String[] all;
			String[][] lst = new String[(all = Utils
					.splitByChar(lic, '`')).length][2];
			for (int i = 0; i < all.length; ++i) {
				if (all[i].equals("ODM")) {
					lst[i][0] = all[i];
					lst[i][1] = "户外地图";
				}
			}
			return lst;
		}
		return null;
	}

	/**
	 * Rebuilds the package list without pkg and clears its record. The message is shown even when
	 * there was nothing to remove.
	 */
	public static void removeLicense(String pkg) {
		String lic;
		if (!(lic = GameApp.getStringSetting(
				"LICENSE", "")).equals("")) {
			String[] all = Utils.splitByChar(lic, '`');
			String licStr = null;
			for (int i = 0; i < all.length; ++i) {
				if (all[i].equals(pkg)) {
					GameApp.saveString(
							"LIC_" + pkg, "");
				} else {
					if (licStr == null) {
						licStr = all[i];
					} else {
						licStr = licStr + '`' + all[i];
					}
				}
			}
			if (licStr == null) {
				licStr = "";
			}
			GameApp.saveString(
					"LICENSE", licStr);
		}
		GameApp.showMessage("使用许可已删除！");
	}

	/**
	 * Adds pkg to the list only once but always rewrites its record with the current install id
	 * and time.
	 */
	public static void saveLicense(String serial, int type,
			String expiry, String pkg) {
		String lic;
		if (!(lic = GameApp.getStringSetting(
				"LICENSE", "")).equals("")) {
			String[] all = Utils.splitByChar(lic, '`');
			boolean hasExisted = false;
			for (int i = 0; i < all.length; ++i) {
				if (all[i].equals(pkg)) {
					hasExisted = true;
					break;
				}
			}
			if (hasExisted == false) {
				GameApp.saveString("LICENSE",
						lic + "`" + pkg);
			}
		} else {
			GameApp.saveString(
					"LICENSE", pkg);
		}
		String str = serial + "`" + type + "`" + expiry + "`"
				+ GameApp.installId + '`'
				+ System.currentTimeMillis();
		GameApp.saveString("LIC_" + pkg,
				Base64Codec.encode(encodeBytes(str.getBytes())));
	}

	/**
	 * Each license's serial must parse as a long. A failure is caught per license so the rest are
	 * still checked.
	 */
	public static void reloadLicenses() {
		String lic;
		if (!(lic = GameApp.getStringSetting(
				"LICENSE", "")).equals("")) {
			String[] all = Utils.splitByChar(lic, '`');
			String lic2;
			//need to re-check license information
			for (int i = 0; i < all.length; ++i) {
				lic2 = all[i];
				License obj = License.parseLicense(lic2);
				try {
					if (obj != null) {
						ServerApi.checkLicense(0L, Long.parseLong(obj.serial), obj);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return;
		}
		
		// With no installed licenses and maxRetries equal to 2, submits the serial "123456"
		// through the import page.
		if (GameApp.maxRetries == 2) {
			LicenseImportPage page = new LicenseImportPage(null);
			page.onSerialEntered("123456");
		}
	}

	/**
	 * pkg is reset at the end of each non-matching pass, so it is non-null only after a serial
	 * match. With no match the list is rewritten unchanged, yet the message still shows.
	 */
	public final void onResult(Request request) {
		if (request.sent) {
			JsonItem msg = request.getParsedResponse();
			int res = (int) msg.getIntByKey("result");
			if (res == 0) {
				String serial = msg.getStringByKey("sn");
				String lic;
				if (!(lic = GameApp.getStringSetting(
						"LICENSE", "")).equals("")) {
					String[] all = Utils.splitByChar(lic, '`');
					String pkg = null;
					for (int i = 0; i < all.length; ++i) {
						pkg = all[i];
						String base64;
						if ((base64 = GameApp.getStringSetting("LIC_" + pkg, "")).equals("")) {
							continue;
						}
						byte[] data = Base64Codec.decode(base64);
						data = decodeBytes(data);
						try {
							String str = new String(data, "UTF-8");
							String[] parts = null;

							if (serial.equals((parts = Utils.splitByChar(
									str, '`'))[0])) {
								break;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							pkg = null;
							continue;
						}
						pkg = null;
					}
					String lic3 = null;
					for (int i = 0; i < all.length; ++i) {
						if (all[i].equals(pkg)) {
							GameApp.saveString(
									"LIC_" + pkg, "");
						} else {
							if (lic3 == null) {
								lic3 = all[i];
							} else {
								lic3 = lic3 + '`'
										+ all[i];
							}
						}
					}
					if (lic3 == null) {
						lic3 = "";
					}
					GameApp.saveString(
							"LICENSE", lic3);
				}
				GameApp.showMessage("使用许可已删除！");
			} else {
				res = (int) msg.getIntByKey("result");
			}
		}
	}

	/**
	 * Layout: three random bytes, a key-length byte, a random key of 2 to 255 bytes, then the data
	 * XORed with the key repeated. The length byte is the key length XORed with the first three
	 * bytes, then swapped with body byte pos. Example: 10 data bytes and keyLen 7 give 21 bytes.
	 * If xId is 30, then pos = 30 % 17 = 13 and r[3] swaps with r[17]. Empty input makes the
	 * modulo throw.
	 */
	private static byte[] encodeBytes(byte[] raw) {
		Random rand = new Random(System.currentTimeMillis()
				+ System.identityHashCode(raw));
		int keyLen = Math.abs(rand.nextInt()) % raw.length;
		if (keyLen < 2) {
			keyLen = 2;
		}
		if (keyLen > 255) {
			keyLen = 255;
		}
		byte[] r = new byte[keyLen + 4 + raw.length];
		// header: three random bytes and the key length masked with them
		r[0] = (byte) rand.nextInt();
		r[1] = (byte) rand.nextInt();
		r[2] = (byte) rand.nextInt();
		r[3] = (byte) (keyLen ^ (r[0] & 0xFF) ^ (r[1] & 0xFF) ^ (r[2] & 0xFF));
		for (int i = 0; i < keyLen; ++i) // 生成Key
		{
			r[4 + i] = (byte) rand.nextInt();
		}
		int keyIdx = 0;
		for (int i = 0; i < raw.length; ++i) {
			if (keyIdx == keyLen) {
				keyIdx = 0;
			}
			r[keyLen + 4 + i] = (byte) ((raw[i] & 0xFF) ^ (r[4 + keyIdx++] & 0xFF));
		}
		int xId = (r[0] & 0xFF) ^ (r[1] & 0xFF) ^ (r[2] & 0xFF);
		int pos = xId % (r.length - 4);
		byte tmp = r[3];
		r[3] = r[4 + pos];
		r[4 + pos] = tmp;
		return r;
	}

	/**
	 * The swap must be undone first because the key length sits in byte 3. pos uses only bytes
	 * 0–2, which the swap never moves. Works in place, so the caller's array is changed.
	 */
	private static byte[] decodeBytes(byte[] data) {
		int xId = (data[0] & 0xFF) ^ (data[1] & 0xFF) ^ (data[2] & 0xFF);
		int pos = xId % (data.length - 4);
		byte tmp = data[3];
		data[3] = data[4 + pos];
		data[4 + pos] = tmp;
		int keyLen = (data[0] & 0xFF) ^ (data[1] & 0xFF) ^ (data[2] & 0xFF)
				^ (data[3] & 0xFF);
		int keyIdx = 0;
		for (int i = keyLen + 4; i < data.length; ++i) {
			if (keyIdx == keyLen) {
				keyIdx = 0;
			}
			data[i] = (byte) ((data[i] & 0xFF) ^ (data[4 + keyIdx++] & 0xFF));
		}
		byte[] raw = new byte[data.length - 4 - keyLen];
		System.arraycopy(data, keyLen + 4, raw, 0, raw.length);
		return raw;
	}
}
