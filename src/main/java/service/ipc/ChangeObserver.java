/*
 * Content observer whose only effect, on every change notification, is to set the shared
 * SettingsState.changed flag to true.
 */
package service.ipc;

import android.database.ContentObserver;
import android.os.Handler;

final class ChangeObserver extends ContentObserver {
    ChangeObserver(Handler localHandler) {
        super(null);
    }

    @Override
    public final void onChange(boolean localObserver) {
        SettingsState.changed.set(true);
    }
}
