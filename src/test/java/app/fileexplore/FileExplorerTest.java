/*
 * Builds real files in a JUnit temporary folder and browses them with FileExplorer, reading the
 * listed names by iterating its NamedEntry items. Before each test "exe" is added to the blocked
 * extensions of AppConfig.UserSession and after it removed, because that set is shared static
 * state. The second test checks that an item cached as picked is still checked when its folder is
 * listed again after going back to the parent.
 */
package app.fileexplore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorsatix.mthink.common.explore.FileItem;

import config.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Folders browsed and files picked in the file explorer, with the session's blocked extensions hidden. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileExplorerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each file holds its own name as content.
     */
    private File write(File dir, String name) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes("UTF-8"));
        }
        return file;
    }

    private static List<String> names(FileExplorer explorer) {
        List<String> names = new ArrayList<>();
        for (NamedEntry entry : explorer) {
            names.add(entry.getName());
        }
        return names;
    }

    @Before
    public void blockExe() {
        // Added in lower case, yet "setup.EXE" is hidden in the listing, so the match ignores
        // case.
        AppConfig.UserSession.getBlockedExtensions().add("exe");
    }

    @After
    public void unblock() {
        // Undoes the shared change so other tests see the set as before.
        AppConfig.UserSession.getBlockedExtensions().remove("exe");
    }

    @Test
    public void folderIsListedWithBlockedExtensionHidden() throws IOException {
        File root = folder.getRoot();
        write(root, "report.txt");
        write(root, "setup.EXE");
        write(root, "album.jpg");
        new File(root, "music").mkdir();

        FileExplorer explorer = new FileExplorer();

        assertTrue(explorer.navigateTo(root.getPath(), false));
        // The ".." entry comes first, then the folder, then files by name; the blocked file is
        // absent.
        assertEquals(List.of("..", "music", "album.jpg", "report.txt"), names(explorer));
        // The current path is reported with a trailing separator.
        assertEquals(root.getPath() + "/", explorer.getCurrentPath());
    }

    @Test
    public void pickedFilesStayCheckedAcrossFoldersAndBackReturnsToParent() throws IOException {
        File root = folder.getRoot();
        File sub = new File(root, "docs");
        sub.mkdir();
        write(sub, "notes.txt");
        FileExplorer explorer = new FileExplorer();
        explorer.navigateTo(root.getPath(), false);
        explorer.navigateTo(sub.getPath(), false);

        // Index 1 because index 0 is the ".." entry and the folder holds only notes.txt.
        FileItem picked = (FileItem) explorer.get(1);
        explorer.cacheItem(explorer.getCurrentPath(), picked);
        // goBack gives the parent's path, which is then listed again before returning to the
        // subfolder.
        String parent = explorer.goBack();
        explorer.navigateTo(parent, true);
        explorer.navigateTo(sub.getPath(), false);

        assertEquals(root.getPath() + "/", parent);
        assertTrue(((FileItem) explorer.get(1)).checked);
        // The cache holds exactly the one picked item.
        assertEquals(List.of(picked), explorer.getAllItems());
    }
}
