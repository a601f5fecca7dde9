package span;

import android.text.style.ForegroundColorSpan;

/**
 * A tag in composed text, drawn in the tag colour. Type 0 is a hash tag, type 1 a user tag.
 */
public abstract class TagSpan extends ForegroundColorSpan {
    private final int type;

    protected TagSpan(int type) {
        super(0xFF1E88E5);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
