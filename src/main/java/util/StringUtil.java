package util;

/** Shortens strings. */
public class StringUtil {

    /** The first max characters of text; null stays null. */
    public static String truncate(String text, int max) {
        if (text == null || text.length() <= max)
            return text;
        return text.substring(0, max);
    }
}
