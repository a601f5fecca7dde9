/*
 * Checks that Helper.toSpanned drops the thing:refs and thing:hash markup, keeping only the text
 * inside each tag, and lays a UserTagSpan that carries the user_id attribute over the name and a
 * HashTagSpan over the hash tag.
 */
package text;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import span.HashTagSpan;
import span.UserTagSpan;

/** The composer's tag markup read back as text with user and hash tag spans. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HelperTest {

    @Test
    public void tagsBecomeSpansOverTheirText() {
        Spanned text = new Helper().toSpanned("Hi <thing:refs user_id=\"7\">Ann</thing:refs>, see <thing:hash>#news</thing:hash>!");
        assertEquals("Hi Ann, see #news!", text.toString());
        UserTagSpan[] users = text.getSpans(0, text.length(), UserTagSpan.class);
        assertEquals("7", users[0].getUserId());
        // The span must cover only the name, so it has to be placed at offsets in the stripped
        // text, not at its offsets in the markup.
        assertEquals("Ann", text.subSequence(text.getSpanStart(users[0]), text.getSpanEnd(users[0])).toString());
        HashTagSpan[] tags = text.getSpans(0, text.length(), HashTagSpan.class);
        assertEquals("#news", text.subSequence(text.getSpanStart(tags[0]), text.getSpanEnd(tags[0])).toString());
    }
}
