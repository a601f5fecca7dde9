package app.chat;

import android.content.Intent;

import com.lorsatix.mthink.activity.TTTalkActivity;

import java.util.ArrayList;

/** The app's open screens, oldest first: each TTTalkActivity adds itself on create and leaves on destroy. */
public class ActivityStack {

    private static final ActivityStack instance = new ActivityStack();

    private final ArrayList<TTTalkActivity> activities = new ArrayList<TTTalkActivity>();

    public static ActivityStack getInstance() {
        return instance;
    }

    public synchronized void add(TTTalkActivity activity) {
        activities.add(activity);
    }

    public synchronized void remove(TTTalkActivity activity) {
        activities.remove(activity);
    }

    /** True while any screen of the app is open. */
    public synchronized boolean isRunning() {
        return !activities.isEmpty();
    }

    /** The newest screen whose id is the given one, or null. */
    public synchronized TTTalkActivity find(int id) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).getInvalidId() == id)
                return activities.get(i);
        }
        return null;
    }

    public synchronized TTTalkActivity getTop() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** How many open screens were started for the group. */
    public synchronized int getCountOf(String groupId) {
        int count = 0;
        for (TTTalkActivity activity : activities) {
            Intent intent = activity.getIntent();
            if (intent != null && groupId != null && groupId.equals(intent.getStringExtra("tttalk_fragment_group_id")))
                count++;
        }
        return count;
    }

    /** Closes every screen above the first. */
    public synchronized void popToRoot() {
        for (int i = activities.size() - 1; i > 0; i--)
            activities.remove(i).finish();
    }

    /** Closes every screen. */
    public synchronized void clearAll() {
        for (int i = activities.size() - 1; i >= 0; i--)
            activities.remove(i).finish();
    }

    /** Forgets the screens that are already closing. */
    public synchronized void reset() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isAlive())
                activities.remove(i);
        }
    }
}
