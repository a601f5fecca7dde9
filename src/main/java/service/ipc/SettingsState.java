package service.ipc;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared state of the observed settings: ChangeObserver sets changed when they change.
 */
public final class SettingsState {
    public static final AtomicBoolean changed = new AtomicBoolean();

    private SettingsState() {
    }
}
