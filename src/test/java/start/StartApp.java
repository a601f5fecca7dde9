package start;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.lorsatix.mthink.activity.TTTalkMainActivity;
import com.lorsatix.mthink.activity.TTTalkMainSplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.settings.Prefs;
import testutil.AppDriver;

/**
 * The start command (see README): runs the app from its manifest's Application and launcher against
 * the stub server and broker, logs in as -Dstart.user (alice by default), and for each screen it
 * reaches prints the shown texts and saves a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final File dir = new File("target/screens");
    private int count;

    @Test
    public void run() throws IOException {
        String user = System.getProperty("start.user", "alice");
        System.out.println("stub server " + AppDriver.server().getBaseUrl() + ", broker " + AppDriver.server().getMqttUrl());
        TTTalkMainSplash splash = AppDriver.launch();
        screen("splash-agreement", splash);
        AppDriver.agree(splash);
        screen("login", splash);
        AppDriver.login(splash, user, user + "-pw");
        TTTalkMainActivity main = AppDriver.awaitMain(splash);
        screen("main", main);
        // The battery question is answered with Cancel, so the screens after it show whole.
        for (Dialog dialog : AppDriver.shownDialogs(main)) {
            if (dialog instanceof android.app.AlertDialog) {
                ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
            }
        }
        main.findViewById(com.lorsatix.mthink.khu.R.id.title_left_button).performClick();
        AppDriver.idle();
        screen("side-menu", main);
        main.onBackPressed();
        for (int pos = 0; pos < Prefs.getInstance().getTabTypes().size(); pos++) {
            main.selectTab(pos);
            AppDriver.idle();
            screen("tab" + pos + "-type" + Prefs.getInstance().getType(pos), main);
        }
    }

    /** Prints the screen's texts and saves the window, with its shown dialogs over it, as a PNG. */
    private void screen(String name, Activity activity) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (Dialog dialog : AppDriver.shownDialogs(activity)) {
            View view = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++count, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + file + ")\n" + AppDriver.screenText(activity));
    }
}
