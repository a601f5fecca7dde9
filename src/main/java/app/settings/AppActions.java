/*
 * Declares what an app variant supplies: display strings, intents for its settings, main and login
 * screens, request and ringtone item lists, a settable title, key and mode, id, name and index
 * lists, and integer feature checks.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;

import com.lorsatix.mthink.activity.RingtoneFragment;
import com.lorsatix.mthink.activity.RequestTypes;

import java.util.ArrayList;

public interface AppActions {

    String getName();

    String getSubtitle();

    Intent createSettingsIntent(Context context);

    Intent createMainIntent(Context context);

    Intent createLoginIntent(Context context);

    boolean isAvailable(Context context);

    ArrayList<RequestTypes.BaseRequest> getItemsFor(Context context);

    ArrayList<RequestTypes.BaseRequest> getItemList();

    int getCount();

    String getTitle();

    void setTitle(String title);

    String getKey();

    void setKey(String key);

    ArrayList<Integer> getIdList();

    ArrayList<String> getNameList();

    int getMode();

    void setMode(int mode);

    ArrayList<Integer> getIndexList();

    /**
     * Takes an integer feature code; SettingsStore2 passes such codes to choose the default of an
     * option flag when no value is stored.
     */
    boolean isFeatureEnabled(int feature);

    Intent createIntentForIndex(Context context, int i);

    ArrayList<RingtoneFragment.RingtoneItem> getGroupItems(Context context);
}
