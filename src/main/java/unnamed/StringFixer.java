package unnamed;

public abstract class StringFixer implements Anchor
{
    /**
     * 把`替换为'
     *
     * @param str String
     * @return String
     */
    public static String fixQuotes(String str)
    {
        return str.replace('`','\'');
    }
}
