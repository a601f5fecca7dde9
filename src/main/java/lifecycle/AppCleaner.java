package lifecycle;

import android.content.Context;

import java.io.File;

/** Removes the local data of the user who logs out: the databases and the cached files. */
public class AppCleaner {

    public static void clear(Context context) {
        for (String name : context.databaseList())
            context.deleteDatabase(name);
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory())
                deleteContents(file);
            file.delete();
        }
    }
}
