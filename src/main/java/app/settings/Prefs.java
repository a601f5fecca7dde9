package app.settings;

import com.lorsatix.mthink.TTTalkApplication;

import java.util.ArrayList;

/**
 * The main screen's tabs: the tab types in order, as the build's AppActions lists them (0 feed,
 * 1 chat, 2 notification, 3 calendar, 4 members, 5 poll, 6 notice, 7 home).
 */
public class Prefs {

    private static final Prefs instance = new Prefs();

    public static Prefs getInstance() {
        return instance;
    }

    public ArrayList<Integer> getTabTypes() {
        ArrayList<Integer> types = TTTalkApplication.AppComponent.getActions().getIdList();
        return types != null ? types : new ArrayList<Integer>();
    }

    /** The position of a tab type, or -1 when the main screen has no such tab. */
    public int getPosition(int type) {
        return getTabTypes().indexOf(type);
    }

    /** The tab type at a position, or -1. */
    public int getType(int position) {
        ArrayList<Integer> types = getTabTypes();
        return position >= 0 && position < types.size() ? types.get(position) : -1;
    }
}
