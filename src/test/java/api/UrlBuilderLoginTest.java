/*
 * Runs the app's login, logout and unread-count requests through UrlBuilder against a StubServer
 * started once for the class, and checks the parsed replies and error codes. Before each test the
 * stub server's base URL is handed to the app component's setTitle. Each request reports to a
 * Reply, which parses the body as the asked response type and records either a success or a
 * failure; await pumps the Robolectric main looper until one arrives or ten seconds pass. The
 * login helper also stores the returned user id and access key in SettingsStore2, so requests made
 * after it in the same test carry that session.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.khu.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.LoginUserResponse;
import app.response.UserIdResponse;
import app.settings.SettingsStore2;
import stubserver.StubServer;

/** Login and logout through UrlBuilder against the stub server, as the splash and settings use them. */
@RunWith(RobolectricTestRunner.class)
public class UrlBuilderLoginTest {

    /**
     * Shared by every test; started before the first and stopped after the last.
     */
    static StubServer server;
    Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        context = TTTalkApplication.appContext;
        // Runs before each test, so each request in a test goes to the stub server.
        TTTalkApplication.AppComponent.getActions().setTitle(server.getBaseUrl());
    }

    /** Collects what a request reports, waiting on the main looper as the app's screens do. */
    static class Reply implements RequestCallback {
        /**
         * The class that parseResponse asks BaseResponse.parseAs to build from the body.
         */
        final Class<? extends BaseResponse> type;
        BaseResponse response;
        ErrorResponse error;
        /**
         * Set by either callback and never cleared, so one Reply serves one request.
         */
        boolean done;

        Reply(Class<? extends BaseResponse> type) {
            this.type = type;
        }

        public BaseResponse parseResponse(int requestCode, String url, String body) {
            return BaseResponse.parseAs(type, body);
        }

        public void onSuccess(int requestCode, String url, BaseResponse response) {
            this.response = response;
            done = true;
        }

        public void onFailure(int requestCode, int status, ErrorResponse error) {
            this.error = error;
            done = true;
        }

        /**
         * Idling the main looper runs the callbacks posted to it, and the sleep gives the
         * request's background work time. On timeout it still returns itself, with done false and
         * both fields null, so the caller's next dereference fails.
         */
        Reply await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }

    private LoginUserResponse login(int mode, String userId, String password) throws InterruptedException {
        Reply reply = new Reply(LoginUserResponse.class);
        UrlBuilder.login(context, mode, userId, password, true, null, reply);
        reply.await();
        // On failure the assertion message carries the server's error text; a null error passes.
        assertNull(reply.error == null ? null : reply.error.message, reply.error);
        LoginUserResponse user = (LoginUserResponse) reply.response;
        // The splash keeps the session this way; later requests send it.
        SettingsStore2 settings = SettingsStore2.getInstance(context);
        // Both values go through one editor and are committed together.
        SharedPreferences.Editor editor = settings.openEditor();
        settings.setUserId(editor, user.userId);
        settings.setNetAccessKey(editor, user.accessKey);
        settings.commitEditor(editor);
        return user;
    }

    @Test
    public void rightPasswordGivesTheUsersFields() throws Exception {
        // Mode 2 is the mode that the key-held test shows replacing a held key.
        LoginUserResponse user = login(2, "alice", "alice-pw");
        assertEquals("alice", user.userId);
        assertEquals("Alice", user.userName);
        assertEquals("Alice Moreau", user.userNameReal);
        assertEquals("C100", user.custId);
        assertNotNull(user.accessKey);
    }

    @Test
    public void wrongPasswordGivesTheInvalidPasswordError() throws Exception {
        Reply reply = new Reply(LoginUserResponse.class);
        UrlBuilder.login(context, 0, "bruno", "wrong", true, null, reply);
        reply.await();
        // Both the code and the localized message are checked.
        assertEquals(StubServer.INVALID_ID_OR_PASSWORD, reply.error.code);
        assertEquals(context.getString(R.string.error_network_invalid_id_or_password), reply.error.message);
    }

    /** A second plain login is refused while a key is held; mode 2 replaces it; logout ends it. */
    @Test
    public void loginWhileKeyHeldIsRefusedAndLogoutEndsTheKey() throws Exception {
        // Leaves a key held for this user, so the plain mode 0 login that follows is refused.
        login(2, "chen", "chen-pw");
        Reply again = new Reply(LoginUserResponse.class);
        UrlBuilder.login(context, 0, "chen", "chen-pw", true, null, again);
        assertEquals(StubServer.KEY_ALREADY_ACTIVE, again.await().error.code);

        // Mode 2 takes the key over and stores it again, so the logout is sent with a valid
        // session.
        login(2, "chen", "chen-pw");
        Reply logout = new Reply(UserIdResponse.class);
        UrlBuilder.logout(context, 1, "chen", logout);
        // Not failed means the reply carried a non-empty user id, as UserIdResponseTest shows.
        assertFalse(logout.await().response.isFailed());

        Reply refused = new Reply(UserIdResponse.class);
        // Sent with the stored key that logout ended, so the server answers KEY_NOT_VALID.
        UrlBuilder.requestUnreadCount(context, 0, "chen", refused);
        assertEquals(StubServer.KEY_NOT_VALID, refused.await().error.code);
    }
}
