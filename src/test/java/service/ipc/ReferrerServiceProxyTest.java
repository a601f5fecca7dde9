/*
 * Sends a Bundle request through ReferrerServiceProxy to a stub defined in the test and checks the
 * reply. It then checks that asInterface hands back the stub object itself when the binder lives
 * in the same process.
 */
package service.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An install-referrer request sent through the Binder proxy and answered by a stub over Parcels. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReferrerServiceProxyTest {

    /**
     * The stub's reply echoes the request: install_referrer is utm_source= followed by the
     * package_name argument. So com.lorsatix.mthink.khu yields utm_source=com.lorsatix.mthink.khu,
     * which the first test expects.
     */
    private final ReferrerServiceStub service = new ReferrerServiceStub() {
        @Override
        public Bundle getInstallReferrer(Bundle args) {
            Bundle reply = new Bundle();
            reply.putString("install_referrer", "utm_source=" + args.getString("package_name"));
            return reply;
        }
    };

    @Test
    public void requestThroughProxyIsAnsweredByStub() {
        Bundle args = new Bundle();
        args.putString("package_name", "com.lorsatix.mthink.khu");

        Bundle reply = new ReferrerServiceProxy(service).getInstallReferrer(args);

        assertEquals("utm_source=com.lorsatix.mthink.khu", reply.getString("install_referrer"));
    }

    @Test
    public void binderInThisProcessIsUsedDirectly() {
        assertSame(service, ReferrerServiceStub.asInterface(service));
    }
}
