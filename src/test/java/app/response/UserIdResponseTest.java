/*
 * Parses logout reply bodies with BaseResponse.parseAs and checks isFailed: a non-empty userId
 * passes, while an empty object, an empty userId or text that is not JSON counts as failed instead
 * of throwing.
 */
package app.response;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The reply to a logout, parsed as the app parses every server reply. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserIdResponseTest {

    @Test
    public void replyWithUserIdIsNotFailed() {
        UserIdResponse response = BaseResponse.parseAs(UserIdResponse.class, "{\"userId\":\"kim01\"}");
        assertFalse(response.isFailed());
    }

    @Test
    public void emptyOrMalformedReplyIsFailed() {
        assertTrue(BaseResponse.parseAs(UserIdResponse.class, "{}").isFailed());
        // An empty string is treated the same as a missing field.
        assertTrue(BaseResponse.parseAs(UserIdResponse.class, "{\"userId\":\"\"}").isFailed());
        assertTrue(BaseResponse.parseAs(UserIdResponse.class, "not json").isFailed());
    }
}
