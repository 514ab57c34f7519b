/*
 * Holds the app-wide key codes as mutable static fields, starting from fixed defaults, and can
 * replace them from a saved record named key_map_data. loadKeyMap must run before other code reads
 * the fields, or the replacements are not seen. BrowserMidlet copies the navigation codes when a
 * page loads and reads starKey on each key press.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

public final class KeyMap
{
	public static int leftMenuKey = -6;
	public static int rightMenuKey = -7;
	public static int leftKey = -3;
	public static int upKey = -1;
	public static int rightKey = -4;
	public static int downKey = -2;
	public static int enterKey = -5;
	public static int num1Key = Canvas.KEY_NUM1;
	public static int num2Key = Canvas.KEY_NUM2;
	public static int num3Key = Canvas.KEY_NUM3;
	public static int num4Key = Canvas.KEY_NUM4;
	public static int num5Key = Canvas.KEY_NUM5;
	public static int num6Key = Canvas.KEY_NUM6;
	public static int num7Key = Canvas.KEY_NUM7;
	public static int num8Key = Canvas.KEY_NUM8;
	public static int num9Key = Canvas.KEY_NUM9;
	public static int num0Key = Canvas.KEY_NUM0;
	public static int starKey = Canvas.KEY_STAR;

	/**
	 * Returns true when the code equals any of the 18 fields at their current values, so remapping
	 * changes the answer.
	 */
	public static boolean isMappedKey(int keyCode)
	{
		return keyCode == leftMenuKey
			|| keyCode == rightMenuKey
			|| keyCode == leftKey
			|| keyCode == upKey
			|| keyCode == rightKey
			|| keyCode == downKey
			|| keyCode == enterKey
			|| keyCode == num0Key
			|| keyCode == num1Key
			|| keyCode == num2Key
			|| keyCode == num3Key
			|| keyCode == num4Key
			|| keyCode == num5Key
			|| keyCode == num6Key
			|| keyCode == num7Key
			|| keyCode == num8Key
			|| keyCode == num9Key
			|| keyCode == starKey;
	}

	/**
	 * Stores an empty record, which the next loadKeyMap treats as no saved map. The fields already
	 * in memory keep their values.
	 */
	public static void clearKeyMap()
	{
		GeoUtil.writeRecord("key_map_data", "");
	}

	public static void loadKeyMap()
	{
		String keyMapData = GeoUtil.readRecord("key_map_data");
		try
		{
			// On Nokia platforms, the autokeymap_enable preference is switched to 0 if it reads 1,
			// or is absent. This happens whether or not a map is saved.
			if (GameApp.getPlatform().startsWith("Nokia"))
			{
				if (PrefsCache.getIntOrDefault("autokeymap_enable", 1) == 1)
				{
					PrefsCache.putIfChanged("autokeymap_enable", "0");
				}
			}
			// With no saved map, BlackBerry gets a fixed code set and autokeymap_enable stored as
			// 0, while other platforms keep their current fields.
			if (keyMapData == null || keyMapData.equals(""))
			{
				if (GameApp.isBlackBerry())
				{
					leftKey = 2;
					upKey = 1;
					rightKey = 5;
					downKey = 6;
					enterKey = -8;
					leftMenuKey = 4098;
					rightMenuKey = 27;
					num0Key = 48;
					num1Key = 119;
					num2Key = 101;
					num3Key = 114;
					num4Key = 115;
					num5Key = 100;
					num6Key = 102;
					num7Key = 122;
					num8Key = 120;
					num9Key = 99;
					starKey = 97;
					PrefsCache.putInt("autokeymap_enable", 0);
				}
			}
			else
			{
				// Element 0 is skipped and the rest is read as name-value pairs. With 6 elements,
				// (6 - 1) / 2 = 2 pairs come from indices 1-2 and 3-4, and element 5 is ignored.
				// Unknown names are skipped.
				Vector seg = Utils.parseEscapedList('|', keyMapData);

				for (int counter = 0; counter < (seg.size() - 1) / 2; counter++)
				{
					String keyName = (String) seg.elementAt((counter << 1) + 1);
					String keyValue = (String) seg.elementAt((counter << 1) + 2);
					int keyCode = Integer.parseInt(keyValue);
					if (keyName.equals("LEFT_MENU_KEY"))
					{
						leftMenuKey = keyCode;
					}
					else if (keyName.equals("RIGHT_MENU_KEY"))
					{
						rightMenuKey = keyCode;
					}
					else if (keyName.equals("UP_KEY"))
					{
						upKey = keyCode;
					}
					else if (keyName.equals("DOWN_KEY"))
					{
						downKey = keyCode;
					}
					else if (keyName.equals("LEFT_KEY"))
					{
						leftKey = keyCode;
					}
					else if (keyName.equals("RIGHT_KEY"))
					{
						rightKey = keyCode;
					}
					else if (keyName.equals("ENTER_KEY"))
					{
						enterKey = keyCode;
					}
					else if (keyName.equals("NUM0_KEY"))
					{
						num0Key = keyCode;
					}
					else if (keyName.equals("NUM1_KEY"))
					{
						num1Key = keyCode;
					}
					else if (keyName.equals("NUM2_KEY"))
					{
						num2Key = keyCode;
					}
					else if (keyName.equals("NUM3_KEY"))
					{
						num3Key = keyCode;
					}
					else if (keyName.equals("NUM4_KEY"))
					{
						num4Key = keyCode;
					}
					else if (keyName.equals("NUM5_KEY"))
					{
						num5Key = keyCode;
					}
					else if (keyName.equals("NUM6_KEY"))
					{
						num6Key = keyCode;
					}
					else if (keyName.equals("NUM7_KEY"))
					{
						num7Key = keyCode;
					}
					else if (keyName.equals("NUM8_KEY"))
					{
						num8Key = keyCode;
					}
					else if (keyName.equals("NUM9_KEY"))
					{
						num9Key = keyCode;
					}
					else if (keyName.equals("STAR_KEY"))
					{
						starKey = keyCode;
					}
				}
			}
		}
		catch (Exception e)
		{
			// A non-numeric value stops the loop here. Pairs already applied stay in effect, and
			// GameApp.hookResume is called.
			GameApp.hookResume();
		}
	}
}
