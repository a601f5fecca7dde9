package span;

/**
 * Marks a "#tag" in composed text.
 */
public class HashTagSpan extends TagSpan {
    public HashTagSpan(String tag) {
        super(0);
    }
}
