/*
 * Delegate for broadcast handling that also exposes the receiver's PendingResult.
 */
package service.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public interface ReceiverDelegate {
    void onReceive(Context context, Intent intent);

    BroadcastReceiver.PendingResult getPendingResult();
}
