/*
 * Wraps a dialog with no title bar around one layout chosen through the builder. The barcode and
 * subtitle setters look up views by id in that layout, so they work only on the barcode layout.
 * They can be used once the dialog is built, since construction already sets the content view.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;

/**
 * A title-less dialog showing one layout: the progress spinner (layout_loading) or the member
 * barcode (dialog_barcode) with its text and an optional subtitle.
 */
public class LoadingDialog extends Dialog {

    LoadingDialog(Context context, int layoutId) {
        super(context);
        // The window feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
    }

    public void setBarcodeImage(Bitmap bitmap) {
        ((ImageView) findViewById(R.id.barcode_image)).setImageBitmap(bitmap);
    }

    public void setBarcodeText(String text) {
        ((TextView) findViewById(R.id.barcode_text)).setText(text);
    }

    /**
     * The subtitle view becomes visible only once text is set on it.
     */
    public void setSubtitle(String subtitle) {
        TextView view = (TextView) findViewById(R.id.subtitle_text);
        view.setText(subtitle);
        view.setVisibility(View.VISIBLE);
    }

    public static class Builder {
        private final Context context;
        private final int layoutId;

        public Builder(Context context, int layoutId) {
            this.context = context;
            this.layoutId = layoutId;
        }

        public LoadingDialog build() {
            return new LoadingDialog(context, layoutId);
        }
    }
}
