package text;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import span.HashTagSpan;
import span.UserTagSpan;

/**
 * Reads the tag markup that the composer writes: {@code <thing:refs user_id="7">Ann</thing:refs>}
 * becomes "Ann" under a UserTagSpan, {@code <thing:hash>#tag</thing:hash>} becomes "#tag" under a
 * HashTagSpan, and all other text is kept as it is.
 */
public class Helper {

    private static final Pattern TAG = Pattern.compile(
            "<thing:refs user_id=\"([^\"]*)\">(.*?)</thing:refs>|<thing:hash>(.*?)</thing:hash>", Pattern.DOTALL);

    /** The text with its tags as spans; null for null. */
    public Spanned toSpanned(String markup) {
        if (markup == null)
            return null;
        SpannableStringBuilder sb = new SpannableStringBuilder();
        Matcher m = TAG.matcher(markup);
        int last = 0;
        while (m.find()) {
            sb.append(markup, last, m.start());
            int start = sb.length();
            if (m.group(1) != null) {
                sb.append(m.group(2));
                sb.setSpan(new UserTagSpan(m.group(1), m.group(2)), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                sb.append(m.group(3));
                sb.setSpan(new HashTagSpan(m.group(3)), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            last = m.end();
        }
        sb.append(markup, last, markup.length());
        return sb;
    }
}
