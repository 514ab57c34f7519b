/**
 * Returns the text with every backtick replaced by an apostrophe.
 */
public abstract class TextSanitizer implements Describable {
    public static String sanitize(String text) {
        return text.replace('`', '\'');
    }
}
