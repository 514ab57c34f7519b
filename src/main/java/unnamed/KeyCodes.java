/*
 * Holds the key codes that the program treats as game keys, with built-in defaults that loadKeyMap
 * can override from a record store. The fields are mutable statics, so isGameKey checks against
 * whatever mapping is current, and loadKeyMap must run first for a stored mapping to take effect.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class KeyCodes
{
    /**
     * 定义游戏键盘各键所对应的keyCode
     */

    public static int leftMenuKey = -6;

    public static int rightMenuKey = -7;

    public static int leftKey = -3;

    public static int upKey = -1;

    public static int rightKey = -4;

    public static int downKey = -2;

    public static int enterKey = -5;

    /**
     * The digit defaults are the character codes of '1' to '9'; num0Key and starKey use the codes
     * of '0' and '*'.
     */
    public static int num1Key = 49;

    public static int num2Key = 50;

    public static int num3Key = 51;

    public static int num4Key = 52;

    public static int num5Key = 53;

    public static int num6Key = 54;

    public static int num7Key = 55;

    public static int num8Key = 56;

    public static int num9Key = 57;

    public static int num0Key = 48;

    public static int starKey = 42;

    /**
     * Returns true when keyCode equals any of the 18 current codes; with the defaults, 53 ('5') is
     * a game key and 35 ('#') is not.
     */
    public static boolean isGameKey(int keyCode)
    {
        if (keyCode == leftMenuKey)
            return true;
        if (keyCode == rightMenuKey)
            return true;
        if (keyCode == leftKey)
            return true;
        if (keyCode == upKey)
            return true;
        if (keyCode == rightKey)
            return true;
        if (keyCode == downKey)
            return true;
        if (keyCode == enterKey)
            return true;
        if (keyCode == num0Key)
            return true;
        if (keyCode == num1Key)
            return true;
        if (keyCode == num2Key)
            return true;
        if (keyCode == num3Key)
            return true;
        if (keyCode == num4Key)
            return true;
        if (keyCode == num5Key)
            return true;
        if (keyCode == num6Key)
            return true;
        if (keyCode == num7Key)
            return true;
        if (keyCode == num8Key)
            return true;
        if (keyCode == num9Key)
            return true;
        if (keyCode == starKey)
            return true;
        return false;
    }

    public static void loadKeyMap()
    {
        RecordStore store = null;
        RecordEnumeration en = null;
        try
        {
            // The store is opened with creation enabled, so on a first run it is empty and the
            // defaults remain.
            store = RecordStore.openRecordStore("key_map_data", true,
                                                RecordStore.AUTHMODE_ANY, true);
            en = store.enumerateRecords(null, null, false);

            // Only the first enumerated record is read.
            if (en.numRecords() > 0)
            {
                byte[] temp = en.nextRecord();
                // The record bytes are decoded as UTF-8 and then split on '|' by splitEscaped.
                String str = new String(temp, "UTF-8");
                Vector v = DialogUtil.splitEscaped('|', str);
                // Element 0 is skipped and the rest is read as name, value pairs: 5 elements give
                // (5-1)/2 = 2 pairs at 1,2 and 3,4, and with 6 elements the last one is ignored.
                for (int i = 0; i < (v.size() - 1) / 2; i++)
                {
                    String name = (String) v.elementAt(i * 2 + 1);
                    // A non-numeric value throws and ends the loop, and codes set by earlier pairs
                    // stay changed.
                    int key = Integer.parseInt((String) v.elementAt(i * 2 + 2));

                    // Names that match none of the cases below are skipped without error.
                    if (name.equals("LEFT_MENU_KEY"))
                        leftMenuKey = key;
                    else if (name.equals("RIGHT_MENU_KEY"))
                        rightMenuKey = key;
                    else if (name.equals("UP_KEY"))
                        upKey = key;
                    else if (name.equals("DOWN_KEY"))
                        downKey = key;
                    else if (name.equals("LEFT_KEY"))
                        leftKey = key;
                    else if (name.equals("RIGHT_KEY"))
                        rightKey = key;
                    else if (name.equals("ENTER_KEY"))
                        enterKey = key;
                    else if (name.equals("NUM0_KEY"))
                        num0Key = key;
                    else if (name.equals("NUM1_KEY"))
                        num1Key = key;
                    else if (name.equals("NUM2_KEY"))
                        num2Key = key;
                    else if (name.equals("NUM3_KEY"))
                        num3Key = key;
                    else if (name.equals("NUM4_KEY"))
                        num4Key = key;
                    else if (name.equals("NUM5_KEY"))
                        num5Key = key;
                    else if (name.equals("NUM6_KEY"))
                        num6Key = key;
                    else if (name.equals("NUM7_KEY"))
                        num7Key = key;
                    else if (name.equals("NUM8_KEY"))
                        num8Key = key;
                    else if (name.equals("NUM9_KEY"))
                        num9Key = key;
                    else if (name.equals("STAR_KEY"))
                        starKey = key;
                }
            }
            en.destroy();
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            // Any failure is only printed, and the codes already in place are kept.
            ex.printStackTrace();
        }
    }

}
