/*
 * Binder interface with a single call that takes and returns a Bundle.
 */
package service.ipc;

import android.os.Bundle;
import android.os.IInterface;

public interface ReferrerService extends IInterface {
    Bundle getInstallReferrer(Bundle args);
}
