/*
 * Robolectric tests of FileExplorerActivity over a small tree on disk. Each test calls start,
 * which writes the cloud root preference and creates the tree before the activity is set up, so
 * the explorer lists that tree from its first layout. The helpers read the RecyclerView's rows as
 * shown names, tap them, click menu items and fill the latest TextInputDialog. Results are read
 * back through Robolectric's shadow of the activity. queueDropbox and assertQueued share the
 * upload queue through AppUtils, so a test can check that rename, copy and move carry queued
 * entries to the new paths. A row must be tapped before the menu action that uses it.
 */
package com.evsaro.counting.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evsaro.counting.AppDriver;
import com.evsaro.counting.Dropbox.CLOUD_STORAGE_TYPE;
import com.evsaro.counting.Dropbox.OPERATION_TYPE;
import com.evsaro.counting.Dropbox.QueueItem;
import com.evsaro.counting.files.TextInputDialog;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.Preferences;
import com.evsaro.countpipes.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The file explorer over a small tree (folder sub/, a.jpg, b.jpg, report.csv) in the folder it
 * opens at, started with the "key" each caller gives it: 8 from home's open image, 10 from the
 * save options' cloud root, 11 from their manage files, none for save as.
 */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest {

    /**
     * Folder the tree is built in, equal to the cloud root preference; queueDropbox and
     * assertQueued resolve names against it, so start must run first.
     */
    private File root;
    /**
     * Activity of the latest start or rebuild; every helper acts on it, so a new start drops the
     * earlier activity's results.
     */
    private FileExplorerActivity explorer;

    /**
     * Runs before each test, so every activity starts with external storage write permission
     * already held.
     */
    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A null key leaves the "key" extra out of the intent, which is the save-as case.
     */
    private void start(Integer key) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExplorerActivity.class);
        if (key != null) {
            intent.putExtra("key", key);
        }
        // buildActivity only creates the activity; its lifecycle runs later at setup, after the
        // preference and files exist.
        ActivityController<FileExplorerActivity> controller = Robolectric.buildActivity(FileExplorerActivity.class, intent);
        // The cloud root that save options sets (the first start sets one under external storage)
        root = new File(Environment.getExternalStorageDirectory(), "cloud-root");
        // Written before setup so the activity finds this root when it starts.
        Preferences.putString(controller.get(), "__PREFS_CLOUD_ROOT__", root.getPath());
        // mkdirs also creates root itself when it is missing.
        new File(root, "sub").mkdirs();
        for (String name : new String[]{"a.jpg", "b.jpg", "report.csv"}) {
            // createNewFile leaves an existing file alone and returns false, so a second start in
            // the same test reuses the tree.
            new File(root, name).createNewFile();
        }
        // setup runs create, start and resume; visible attaches the window so the RecyclerView
        // lays out its row views.
        explorer = controller.setup().visible().get();
        AppDriver.idle();
    }

    /**
     * Only laid-out rows are counted, and each must be a TextView. Folders appear with a trailing
     * slash, as in "sub/".
     */
    private List<String> shown() {
        RecyclerView list = explorer.findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    /**
     * A name that is not shown gives index -1, getChildAt returns null, and the click then fails.
     */
    private void tap(String name) {
        RecyclerView list = explorer.findViewById(R.id.recycler_view);
        AppDriver.click(list.getChildAt(shown().indexOf(name)));
    }

    /**
     * clickMenuItem sends the id to the activity's options-item handling; idle then runs what that
     * posted.
     */
    private void menu(int id) {
        shadowOf(explorer).clickMenuItem(id);
        AppDriver.idle();
    }

    /** Types the name into the dialog the action opened; false when its button refuses it. */
    private boolean enter(String name) {
        // Cast fails if the latest dialog is not a TextInputDialog. The text is set first, so the
        // button state reflects the new name.
        TextInputDialog dialog = (TextInputDialog) ShadowDialog.getLatestDialog();
        dialog.editText.setText(name);
        // A disabled button means the name was refused; it is not clicked, so the dialog stays
        // open.
        if (!dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()) {
            return false;
        }
        AppDriver.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        return true;
    }

    /**
     * Clicks the snackbar's action: undo after a delete, paste after copy or move in these tests.
     */
    private void snackbarAction() {
        AppDriver.click(explorer.findViewById(android.support.design.R.id.snackbar_action));
    }

    /**
     * A tap on a folder row enters it during paste, so the folder to move is selected with a long
     * press instead.
     */
    private void longPress(String name) {
        RecyclerView list = explorer.findViewById(R.id.recycler_view);
        list.getChildAt(shown().indexOf(name)).performLongClick();
        AppDriver.idle();
    }

    /**
     * Switches the Dropbox preference on, then enqueues one item per op, each for the same file
     * path.
     */
    private void queueDropbox(String name, OPERATION_TYPE... ops) {
        PreferenceManager.getDefaultSharedPreferences(explorer).edit().putBoolean("dropbox_switch_pref", true).apply();
        for (OPERATION_TYPE op : ops) {
            AppUtils.enqueueUpload(explorer, new QueueItem(new File(root, name).getPath(), op, CLOUD_STORAGE_TYPE.DROPBOX));
        }
    }

    /** The queued uploads are these files of the tree, in this order. */
    private void assertQueued(String... names) {
        List<String> expected = new ArrayList<>();
        for (String name : names) {
            expected.add(new File(root, name).getPath());
        }
        List<String> queued = new ArrayList<>();
        for (QueueItem item : AppUtils.loadUploadQueue(explorer)) {
            queued.add(item.getFilePath());
        }
        assertEquals(expected, queued);
    }

    @Test
    public void selectPickAFolderAndSaveAsReturnTheChoice() throws Exception {
        // Key 8: with report.csv selected, the check starts an ACTION_VIEW activity instead of
        // returning a result.
        start(8);
        tap("report.csv");
        menu(R.id.action_check);
        assertEquals(Intent.ACTION_VIEW, shadowOf(explorer).getNextStartedActivity().getAction());
        // After a second tap on report.csv and a tap on a.jpg, the check finishes with code 101
        // and a.jpg's path in selected_file.
        tap("report.csv");
        tap("a.jpg");
        menu(R.id.action_check);
        assertEquals(101, shadowOf(explorer).getResultCode());
        assertEquals(new File(root, "a.jpg").getPath(), shadowOf(explorer).getResultIntent().getStringExtra("selected_file"));

        // Key 10 returns the folder as a File in selected_dir, with result code 100.
        start(10);
        tap("sub/");
        menu(R.id.action_check);
        assertEquals(100, shadowOf(explorer).getResultCode());
        assertEquals(new File(root, "sub"), shadowOf(explorer).getResultIntent().getSerializableExtra("selected_dir"));
        // with no cloud root yet, the default folder is made and picked
        Preferences.putString(explorer, "__PREFS_CLOUD_ROOT__", "");
        // Rebuilt from the same intent so key 10 is kept, with the emptied root preference in
        // place.
        explorer = Robolectric.buildActivity(FileExplorerActivity.class, explorer.getIntent()).setup().visible().get();
        menu(R.id.action_check);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "CountThings/" + AppUtils.getDropboxDeviceFolder(explorer)),
                shadowOf(explorer).getResultIntent().getSerializableExtra("selected_dir"));

        // Save as: a blank name keeps the button disabled; "box" is accepted and returned with
        // .jpg appended, inside root.
        start(null);
        menu(R.id.action_check);
        assertFalse(enter(" "));
        assertTrue(enter("box"));
        assertEquals(new File(root, "box.jpg").getPath(), shadowOf(explorer).getResultIntent().getStringExtra("selected_file"));
    }

    @Test
    public void newFolderRenameAndDeleteWithUndo() throws Exception {
        // Key 11, manage files: the add action's dialog refuses an empty name and creates the
        // folder for "new".
        start(11);
        menu(R.id.action_add);
        assertFalse(enter(""));
        assertTrue(enter("new"));
        assertTrue(new File(root, "new").isDirectory());
        assertTrue(shown().contains("new/"));

        // a name that is taken is refused and the queue is left; a rename takes the queued entries along
        queueDropbox("a.jpg", OPERATION_TYPE.OP_UPLOAD, OPERATION_TYPE.OP_COPY_TO);
        tap("a.jpg");
        menu(R.id.action_rename);
        // The button takes "b", but b.jpg already exists. a.jpg stays, and so does the queue.
        assertTrue(enter("b"));
        assertQueued("a.jpg", "a.jpg");
        tap("a.jpg");
        menu(R.id.action_rename);
        // The rename to c.jpg moves the file and rewrites both queued entries.
        assertTrue(enter("c"));
        assertTrue(new File(root, "c.jpg").isFile());
        assertFalse(new File(root, "a.jpg").exists());
        assertQueued("c.jpg", "c.jpg");

        tap("b.jpg");
        // The row disappears at once; undo brings it back, and 5 s of looper time later the file
        // is still on disk.
        menu(R.id.action_delete);
        assertFalse(shown().contains("b.jpg"));
        snackbarAction();
        assertTrue(shown().contains("b.jpg"));
        shadowOf(explorer.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(new File(root, "b.jpg").exists());

        tap("b.jpg");
        // Without undo, the file is gone only after 5 s of looper time.
        menu(R.id.action_delete);
        shadowOf(explorer.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(new File(root, "b.jpg").exists());
    }

    @Test
    public void copyAndMoveByPasteCarryTheQueuedUploadAlong() throws Exception {
        // Two OP_UPLOAD items for a.jpg end as one entry, as assertQueued later shows.
        start(11);
        // a file queued twice is queued once
        queueDropbox("a.jpg", OPERATION_TYPE.OP_UPLOAD, OPERATION_TYPE.OP_UPLOAD);
        queueDropbox("b.jpg", OPERATION_TYPE.OP_UPLOAD);

        // Copy: tap a.jpg and choose copy, tap sub/ to enter it, then paste through the snackbar;
        // onClickBtnUp returns to root for the move.
        tap("a.jpg");
        menu(R.id.action_copy);
        tap("sub/");
        snackbarAction();
        explorer.onClickBtnUp(null);
        AppDriver.idle();
        tap("b.jpg");
        menu(R.id.action_move);
        tap("sub/");
        snackbarAction();

        // The list now shows sub's two files. The copy left a.jpg in root, while the move removed
        // b.jpg from it.
        assertEquals(2, shown().size());
        assertTrue(new File(root, "a.jpg").isFile() && new File(root, "sub/a.jpg").isFile());
        assertTrue(!new File(root, "b.jpg").exists() && new File(root, "sub/b.jpg").isFile());
        // Both queued entries now point into sub, including the copy's, and each is listed once.
        assertQueued("sub/a.jpg", "sub/b.jpg");

        tap("a.jpg");
        // Sharing one selected file still uses ACTION_SEND_MULTIPLE, with one stream.
        menu(R.id.action_send);
        Intent share = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(1, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // a folder moved takes its files' queued uploads along, under its own name
        explorer.onClickBtnUp(null);
        explorer.onClickBtnUp(null);
        menu(R.id.action_add);
        assertTrue(enter("new"));
        longPress("sub/");
        menu(R.id.action_move);
        tap("new/");
        snackbarAction();
        // Moving sub into new/ rewrites its files' queued paths under new/sub/.
        assertTrue(new File(root, "new/sub/b.jpg").isFile());
        assertQueued("new/sub/a.jpg", "new/sub/b.jpg");
    }
}
