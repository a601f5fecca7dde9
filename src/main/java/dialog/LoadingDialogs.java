package dialog;

import android.content.Context;

import com.lorsatix.mthink.khu.R;

/**
 * Makes the progress dialog shown while a request runs.
 */
public class LoadingDialogs {

    public static LoadingDialog create(Context context) {
        return new LoadingDialog.Builder(context, R.layout.layout_loading).build();
    }
}
