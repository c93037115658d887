package com.evsaro.counting.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.evsaro.counting.Dropbox.CLOUD_STORAGE_TYPE;
import com.evsaro.counting.Dropbox.OPERATION_TYPE;
import com.evsaro.counting.Dropbox.QueueItem;
import com.evsaro.counting.files.FileAdapter;
import com.evsaro.counting.files.FileNames;
import com.evsaro.counting.files.RefreshListener;
import com.evsaro.counting.files.SelectionListener;
import com.evsaro.counting.files.TextInputDialog;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.countpipes.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Browses files and folders with a {@link RecyclerView} backed by a {@link FileAdapter}.
 * Also it's possible to manipulate the underlying file dataset.
 */
public class FileExplorerActivity extends AppCompatActivity {

    /**
     * The check action opens csv files in a viewer under this type.
     */
    private final String excelMimeType = "application/vnd.ms-excel";
    FileAdapter adapter;
    File currentDir;
    TextView noFilesText;
    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    private CoordinatorLayout coordinatorLayout;
    private DrawerLayout drawerLayout;
    private File selectedFile;
    boolean backPressedOnce = false;
    private TextView currentPathText;
    SharedPreferences preferences;
    private String defaultRootPath;
    private String rootPath;
    private boolean rootPickMode = false;
    private boolean saveMode = false;
    private boolean fileSelectMode = false;
    private String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);
        noFilesText = (TextView) findViewById(R.id.no_files_textview);
        currentPathText = (TextView) findViewById(R.id.currentExplorerPath);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Bundle bundle = getIntent().getExtras();

        // getInt returns 0 for a missing key. In that case, or for any other value, no mode is set
        // and the activity browses with the full set of file actions. At most one mode is ever
        // set.
        if (bundle != null) {
            if (bundle.getInt("key") == 10) {
                rootPickMode = true;
            }
            else if (bundle.getInt("key") == 11) {
                saveMode = true;
            }
            else if (bundle.getInt("key") == 8) {
                fileSelectMode = true;
            }
        }

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_more);
        toolbar.setOverflowIcon(drawable);

        setSupportActionBar(toolbar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawerLayout != null && searchQuery != null) {
            // lock the drawer while searching
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // The adapter must exist before loadFiles, updateTitle and updateNavigation, which all
        // read it.
        adapter = new FileAdapter(this);
        // Set the item listener for the adapter
        adapter.itemListener = new FileItemListener(this);
        // This runs whenever refreshUi is called, including from onRestoreInstanceState. It
        // rebuilds the menu through onPrepareOptionsMenu and brings the title and the navigation
        // action in line with the selection.
        adapter.refreshListener = new RefreshListener() {
            @Override
            public void refreshUi() {
                invalidateOptionsMenu();
                updateTitle();
                updateNavigation();
            }
        };
        adapter.itemLayoutId = R.layout.list_item_0;
        adapter.spanCount = getResources().getInteger(R.integer.span_count0);

        RecyclerView grid = (RecyclerView) findViewById(R.id.recycler_view);
        if (grid != null) {
            grid.setAdapter(adapter);
        }

        // Without the storage permission this only sends the request. The files then load from
        // onRequestPermissionsResult.
        loadFiles();

        updateNavigation();
        updateTitle();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (adapter != null) {
            // get the number of selected files
            int selectionCount = adapter.selection.size();
            if (rootPickMode || fileSelectMode) {
                // In root pick and file select mode only the check action is shown
                menu.findItem(R.id.action_check).setVisible(true);
                menu.findItem(R.id.action_delete).setVisible(false);
                menu.findItem(R.id.action_rename).setVisible(false);
                menu.findItem(R.id.action_copy).setVisible(false);
                menu.findItem(R.id.action_move).setVisible(false);
                menu.findItem(R.id.action_send).setVisible(false);
                menu.findItem(R.id.action_add).setVisible(false);
            }

            else {
                // don't display check in save mode
                menu.findItem(R.id.action_check).setVisible(!saveMode && selectionCount >= 0);

                // don't display delete if there's no selection
                menu.findItem(R.id.action_delete).setVisible(selectionCount > 0);

                // don't display rename if there's more than one item selected
                menu.findItem(R.id.action_rename).setVisible(selectionCount == 1);

                // don't display copy and move in search mode
                menu.findItem(R.id.action_copy).setVisible(selectionCount > 0 && searchQuery == null);
                menu.findItem(R.id.action_move).setVisible(selectionCount > 0 && searchQuery == null);

                // don't display send if there's no selection
                menu.findItem(R.id.action_send).setVisible(selectionCount > 0);

                // don't display add if there's one or more files selected
                menu.findItem(R.id.action_add).setVisible(selectionCount == 0);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The selection is stored as adapter positions, not files, so it only matches a list
        // restored in the same order.
        outState.putIntegerArrayList("com.evsaro.counting.SAVED_SELECTION", adapter.getSelectedPositions());
        // save the current directory so it can be restored
        outState.putString("com.evsaro.counting.SAVED_DIRECTORY", (currentDir != null) ? currentDir.getPath() :
                null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        ArrayList<Integer> selectedPositions =
                savedInstanceState.getIntegerArrayList("com.evsaro.counting.SAVED_SELECTION");
        adapter.selection.clear();
        for (int position : selectedPositions) {
            adapter.selection.append(position, true);
            adapter.notifyItemChanged(position);
        }
        adapter.refreshListener.refreshUi();
        String dirPath = savedInstanceState.getString("com.evsaro.counting.SAVED_DIRECTORY",
                Environment.getExternalStorageDirectory().getPath());
        // currentDir is set only if loadFiles already navigated during onCreate; otherwise the
        // saved path is ignored. A missing saved path falls back to the external storage
        // directory.
        if (currentDir != null) {
            // show the saved directory again
            navigateTo(new File(dirPath));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // refresh the adapter in case the files changed
        if (adapter != null) {
            adapter.refresh();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Requests the storage permission if needed, otherwise loads the search results
     * or the root directory.
     */
    private void loadFiles() {
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            // Request code 0 is the one onRequestPermissionsResult handles, and loadFiles runs
            // again from there.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }
        else if (searchQuery != null) {
            // look up files whose name starts with the query in the media store
            ArrayList<File> results = new ArrayList<>();
            Uri contentUri = MediaStore.Files.getContentUri("external");
            String[] projection = {"_data"};
            // loadInBackground runs the query synchronously on the calling thread.
            Cursor cursor = new CursorLoader(this, contentUri, projection, null, null, null).loadInBackground();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    File file = new File(cursor.getString(cursor.getColumnIndex(projection[0])));
                    // Media store rows can point at files that no longer exist, so each path is
                    // checked. The prefix match is case-sensitive.
                    if (file.exists() && file.getName().startsWith(searchQuery)) {
                        results.add(file);
                    }
                }
                cursor.close();
            }
            adapter.addItems(results);
        }
        else {
            // use the cloud root if one is set, else the default root directory
            defaultRootPath = Environment.getExternalStorageDirectory()
                    + File.separator + "CountThings"
                    + File.separator + AppUtils.getDropboxDeviceFolder(FileExplorerActivity.this);
            rootPath = AppUtils.getCloudRoot(this);

            // A missing default folder is created, as a missing cloud root is below, so
            // currentDir is set for the actions that read it.
            if (rootPath.isEmpty()) {
                File root = new File(Environment.getExternalStorageDirectory()
                        + File.separator + "CountThings"
                        + File.separator + AppUtils.getDropboxDeviceFolder(FileExplorerActivity.this));
                if (!root.exists()) {
                    root.mkdirs();
                }
                navigateTo(root);
                currentPathText.setText(root.getAbsolutePath());
            }
            else {
                File root = new File(rootPath);
                // A cloud root that no longer exists is created again before navigating to it.
                if (!root.exists()) {
                    root.mkdirs();
                }
                navigateTo(root);
                currentPathText.setText(rootPath);
            }
        }
    }

    /**
     * Users can navigate  folder hierarchy by tapping on folder items,
     * but also by calling this method passing the new folder
     *
     * @param directory The directory to display files from
     */
    private void navigateTo(File directory) {
        // A missing folder leaves currentDir and the list unchanged.
        if (!directory.exists()) {
            showSnackbar(getString(R.string.directory_enoent));
        }
        else {
            // we have to maintain a reference to the current directory for multiple cases
            // (eg. refreshing after a file is deleted, renamed, or created)
            currentDir = directory;

            // remove all items from the adapter, last to first
            while (adapter.items.size() > 0) {
                // Removing from the end means no remaining item shifts index on each removal.
                int last = adapter.items.size() - 1;
                adapter.items.removeItemAt(last);
            }

            // clear the adapter's selection
            adapter.clearSelection();

            File[] files = directory.listFiles();
            // A null listing leaves the list empty and the no-files text as it was.
            if (files != null) {
                if (files.length == 0) {
                    noFilesText.setVisibility(View.VISIBLE);
                }
                else {
                    adapter.addItems(files);
                    noFilesText.setVisibility(View.INVISIBLE);
                }
            }
            // The selection was just cleared, so the title drops any selected count.
            updateTitle();
        }
    }

    private void showSnackbar(String message) {
        Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Tries to navigate to the parent directory if exists, or shut down the application otherwise
     */
    @Override
    public void onBackPressed() {
        // The order matters here. A selection is cleared first. At the default root a second press
        // is then needed to leave. Only after that does back walk up the tree.
        if (adapter.hasSelection()) {
            adapter.clearSelection();
        }
        else if (currentDir != null && (currentDir.getAbsolutePath().equals(defaultRootPath)) && !fileSelectMode) {
            if (backPressedOnce) {
                super.onBackPressed();
                return;
            }
            else {
                // two back presses are required to exit
                backPressedOnce = true;
                showSnackbar(getString(R.string.exit_hint));
                // reset the flag after 3 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 3000L);
            }
        }
        else {
            // try to go back and update the current directory, or quit (if the current directory
            // is the root directory) otherwise
            boolean isRoot = (currentDir == null) ||
                    currentDir.equals(Environment.getExternalStorageDirectory()) ||
                    currentDir.equals((System.getenv("SECONDARY_STORAGE") != null) ?
                            new File(System.getenv("SECONDARY_STORAGE")) : null);
            // Root means one of three things: no current folder, the external storage directory,
            // or the folder named by SECONDARY_STORAGE. When that variable is unset, the
            // comparison is against null and never matches.
            if (!isRoot) {
                // Get the parent
                File parent = currentDir.getParentFile();
                // Navigate to a new location
                navigateTo(currentDir.getParentFile());
                // Update the path display
                currentPathText.setText(parent.toString());
            }
            else {
                // This is the same two-press exit as at the default root, with its own 3000 ms
                // reset.
                if (backPressedOnce) {
                    super.onBackPressed();
                    return;
                }
                else {
                    backPressedOnce = true;
                    showSnackbar(getString(R.string.exit_hint));
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            backPressedOnce = false;
                        }
                    }, 3000L);
                }
            }
        }
    }


    public void onClickBtnUp(View view) {
        this.onBackPressed();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the ActionMenu
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.action, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_check:
                if (fileSelectMode) {
                    // Get the file selected
                    ArrayList<File> files = adapter.getSelectedFiles();

                    // Exactly one file that is not a folder is accepted. No selection or a folder
                    // gets the same hint; several files get their own.
                    if (files.size() == 0) {
                        showSnackbar(getString(R.string.dbx_select_image_cnt));
                    }
                    else if (files.size() == 1) {
                        selectedFile = files.get(0);
                        // checks
                        if (selectedFile != null && selectedFile.isDirectory()) {
                            showSnackbar(getString(R.string.dbx_select_image_cnt));
                        }
                        else {
                            // csv files are opened in a viewer, cnt and count files
                            // are returned to the caller
                            String extension = FileNames.getExtension(selectedFile.getAbsolutePath());
                            // A csv file is only opened for viewing. The activity stays open and
                            // nothing is returned.
                            if (extension.equals("csv")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(selectedFile), excelMimeType);
                                startActivity(intent);
                            }
                            else if (!extension.equals("cnt") && !FileNames.isImage(selectedFile)) {
                                showSnackbar(getString(R.string.dbx_select_image_cnt));
                            }
                            else {
                                // tell the calling activity that the file was selected
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("selected_file", selectedFile.getAbsolutePath());
                                // Result code 101 with the absolute path under "selected_file" is
                                // what the caller receives. The save dialog below returns the same
                                // code and key.
                                setResult(101, returnIntent);
                                finish();
                            }
                        }
                    }
                    else if (files.size() > 1) {
                        showSnackbar(getString(R.string.dbx_multiple_select));
                    }
                }
                else if (rootPickMode) {
                    // in root pick mode, we tell the calling activity about the new
                    // root directory
                    Intent returnIntent = new Intent();
                    // The File goes in as a Serializable extra under "selected_dir", with result
                    // code 100.
                    returnIntent.putExtra("selected_dir", currentDir);
                    setResult(100, returnIntent);
                    finish();
                    // The toast is still shown, since finish only schedules closing the activity.
                    Toast.makeText(this, "New root folder is: " + currentDir.getAbsolutePath(),
                            Toast.LENGTH_SHORT).show();
                }

                else {
                    // Ask for the name to save the image under
                    final TextInputDialog dialog = new TextInputDialog(this,
                            getString(R.string.save_txt), getString(R.string.save_image)) {
                        @Override
                        public void onNameEntered(String name) {
                            // Only a path is returned and no file is created here. ".jpg" is
                            // always appended; for example, "box" becomes box.jpg in the current
                            // folder.
                            File file = new File(currentDir, name + ".jpg");
                            Log.d("Image saved at: ", file.getAbsolutePath());
                            InputMethodManager methodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (methodManager.isActive()){
                                methodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("selected_file", file.getAbsolutePath());
                            setResult(101, returnIntent);
                            finish();
                        }
                    };
                    // bring up the keyboard for the dialog
                    dialog.editText.post(new Runnable() {
                        public void run() {
                            // This is posted, so it runs once the dialog's views are attached
                            // after dialog.show below.
                            dialog.editText.requestFocusFromTouch();
                            InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            lManager.showSoftInput(dialog.editText, 0);
                        }
                    });
                    dialog.show();
                }
                return true;
            case R.id.action_delete:
                final ArrayList<File> files = adapter.getSelectedFiles();
                // These are captured now because the user may change folders before the snackbar
                // goes away. The undo check and the empty-folder check both use this folder, not
                // the one on screen later.
                final File previousDir = currentDir;

                // Check for dropbox root directory
                if (!containsDropboxRoot(files)) {

                    // remove the selected items from the list
                    for (File file : files) {
                        adapter.removeItem(file);
                    }

                    String message;
                    if (files.size() == 1) {
                        message = "1 " + getString(R.string.file_deleted);
                    }
                    else {
                        message = String.format("%s " + getString(R.string.files_deleted),
                                files.size());
                    }

                    Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.undo), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // If the directory is the same re-add all the items
                                    if (currentDir == null ||
                                            currentDir.equals(previousDir)) {
                                        adapter.addItems(files);
                                    }
                                }
                            });
                    // delete the files for real unless the snackbar was dismissed by the undo action
                    snackbar.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            // Any dismiss event other than the undo action deletes the files. That
                            // includes a timeout, a swipe, or another snackbar replacing this one,
                            // which every showSnackbar call does. Until then the files are gone
                            // only from the list.
                            if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                                // Delete the files one by one
                                try {
                                    for (File current : files) {
                                        // Have to check the two different types of cloud storage
                                        if (preferences.getBoolean("dropbox_switch_pref", false)) {
                                            queueCloudOperation(current.getAbsolutePath(),
                                                    OPERATION_TYPE.OP_DELETE, "", CLOUD_STORAGE_TYPE.DROPBOX);
                                        }
                                        else if (preferences.getBoolean("one_drive_switch_pref", false)) {
                                            queueCloudOperation(current.getAbsolutePath(),
                                                    OPERATION_TYPE.OP_DELETE, "", CLOUD_STORAGE_TYPE.ONE_DRIVE);
                                        }
                                        FileNames.deleteFile(current);
                                    }
                                    // Show the no file text view in case no other files are present in it
                                    final String[] list = previousDir.list();
                                    // The folder is read from storage rather than the adapter, so
                                    // other files in it count too. If list() returns null, for
                                    // example because the folder is gone, this ends in the catch
                                    // below.
                                    int listVisibility = list.length > 0 ? View.INVISIBLE : View.VISIBLE;
                                    noFilesText.setVisibility(listVisibility);
                                }
                                catch (Exception e) {
                                    showSnackbar(e.getMessage());
                                }
                            }
                            super.onDismissed(snackbar, event);
                        }
                    });
                    snackbar.show();
                }
                // clear the selection
                adapter.clearSelection();
                return true;
            case R.id.action_rename:
                // The selected files
                final List<File> list = adapter.getSelectedFiles();
                // Check if the dropbox root is being modified or not
                if (!containsDropboxRoot(list)) {
                    final TextInputDialog dialog = new TextInputDialog(this, getString(R.string.action_rename),
                            getString(R.string.action_rename)) {
                        /**
                         * Called when a text has been entered
                         *
                         * @param name The text entered in the dialog
                         */
                        @Override
                        public void onNameEntered(String name) {
                            // remove the current selection from the adapter since it will change
                            adapter.clearSelection();
                            try {
                                // Only the first selected file is used. The menu offers rename
                                // only when exactly one item is selected.
                                File fileToEdit = list.get(0);
                                // The position is taken before renaming, so the same row is
                                // replaced with the renamed file.
                                final int position = adapter.items.indexOf(fileToEdit);
                                // Keep the original extension
                                String extension = FileNames.getExtension(fileToEdit.getName());
                                // For example, report.csv renamed to final becomes final.csv. A
                                // file without an extension keeps the entered name as is.
                                String fullName = name;
                                if (!extension.isEmpty()) {
                                    fullName += "." + extension;
                                }
                                // Check if a file with the new name already exists
                                File renamed = new File(fileToEdit.getParent(), fullName);
                                // An existing name is refused rather than overwritten, and the
                                // queue is left as it is.
                                if (renamed.exists()) {
                                    showSnackbar(getString(R.string.error_copy_2));
                                    return;
                                }
                                // Check if the file is a simple file or is directory
                                if (fileToEdit.isFile()) {
                                    // files are queued with the new name only; the queue keeps
                                    // their extension
                                    if (preferences.getBoolean("dropbox_switch_pref", false)) {
                                        queueCloudOperation(fileToEdit.getAbsolutePath(),
                                                OPERATION_TYPE.OP_RENAME, name, CLOUD_STORAGE_TYPE.DROPBOX);
                                    }
                                    else if (preferences.getBoolean("one_drive_switch_pref", false)) {
                                        queueCloudOperation(fileToEdit.getAbsolutePath(),
                                                OPERATION_TYPE.OP_RENAME, name, CLOUD_STORAGE_TYPE.ONE_DRIVE);
                                    }
                                }
                                else if (fileToEdit.isDirectory()) {
                                    // directories are queued with the full new path
                                    if (preferences.getBoolean("dropbox_switch_pref", false)) {
                                        queueCloudOperation(fileToEdit.getAbsolutePath(),
                                                OPERATION_TYPE.OP_RENAME, fileToEdit.getParent() + File.separator + fullName, CLOUD_STORAGE_TYPE.DROPBOX);
                                    }
                                    else if (preferences.getBoolean("one_drive_switch_pref", false)) {
                                        queueCloudOperation(fileToEdit.getAbsolutePath(),
                                                OPERATION_TYPE.OP_RENAME, fileToEdit.getParent() + File.separator + fullName, CLOUD_STORAGE_TYPE.ONE_DRIVE);
                                    }
                                }
                                // perform renaming
                                if (fileToEdit.renameTo(renamed)) {
                                    adapter.items.updateItemAt(position, renamed);
                                }
                            }
                            catch (Exception e) {
                                showSnackbar(e.getMessage());
                            }
                        }
                    };
                    // set initial name (with no extension if a file is selected)
                    if (list.size() == 1) {
                        File file = list.get(0);
                        String name = FileNames.getPathWithoutExtension(file.getName());
                        dialog.editText.setText(name);
                        dialog.editText.setSelection(dialog.editText.getText().length());
                    }
                    dialog.show();
                }
                return true;
            case R.id.action_add:
                final TextInputDialog dialog = new TextInputDialog(this, getString(R.string.create),
                        getString(R.string.create_directory)) {
                    @Override
                    public void onNameEntered(String name) {
                        try {
                            // attempt to create the directory here
                            File file = new File(currentDir, name);
                            if (file.exists()) {
                                showSnackbar(getString(R.string.action_create_error_1));
                            }
                            else {
                                file.mkdirs();
                                adapter.clearSelection();
                                // The new folder is added to the list directly instead of
                                // reloading the directory.
                                adapter.items.add(file);
                                showSnackbar(getString(R.string.action_create_success));
                            }
                        }
                        catch (Exception e) {
                            showSnackbar(e.getMessage());
                        }
                    }
                };

                // bring up the keyboard for the dialog
                dialog.editText.post(new Runnable() {
                    public void run() {
                        dialog.editText.requestFocusFromTouch();
                        InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        lManager.showSoftInput(dialog.editText, 0);
                    }
                });
                dialog.show();
                return true;
            case R.id.action_copy:
                final ArrayList<File> copiedFiles = adapter.getSelectedFiles();
                // Check if the list contains the Dropbox root
                if (!containsDropboxRoot(copiedFiles)) {
                    // The selection is cleared now. pasteFiles holds the files until its paste
                    // action is tapped.
                    adapter.clearSelection();
                    pasteFiles(copiedFiles, false);
                }
                return true;
            case R.id.action_move:
                final ArrayList<File> movedFiles = adapter.getSelectedFiles();
                // Check if the list contains the Dropbox root
                if (!containsDropboxRoot(movedFiles)) {
                    adapter.clearSelection();
                    pasteFiles(movedFiles, true);
                }
                return true;
            case R.id.action_send:
                shareSelected();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Paste the {@code Files} inside the active directory
     *
     * @param files The files to paste
     * @param move  Whether the originals are deleted after pasting
     */
    private void pasteFiles(final List<File> files, final Boolean move) {
        String message;
        String action = move ? "moved" : "copied";
        // create slightly different messages depending if one or more files are
        // waiting to be pasted
        if (files.size() == 1) {
            message = String.format("1 item waiting to be %s", action);
        }
        else {
            // For example, three files being moved read "3 items waiting to be moved".
            message = String.format("%d items waiting to be %s", files.size(), action);
        }
        // display a Snackbar to the user
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.paste),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // If clicked, the files should be pasted
                                try {
                                    for (final File file : files) {
                                        // Does not allow pasting a file in the same folder
                                        if (file.isFile()) {
                                            if (file.getParent().equals(currentDir.getAbsolutePath())) {
                                                showSnackbar(getString(R.string.action_create_error_2));
                                                continue;
                                            }
                                        }
                                        // Does not allow pasting a dir in the same folder
                                        else if (file.isDirectory()) {
                                            if (file.getParent().equals(currentDir.getAbsolutePath())) {
                                                showSnackbar(getString(R.string.action_create_error_2));
                                                continue;
                                            }
                                        }
                                        // A directory with the same name in the target is never
                                        // overwritten. Only a same-named file reaches the
                                        // overwrite dialog below.
                                        if (new File(currentDir, file.getName()).exists() &&
                                                (new File(currentDir, file.getName()).isDirectory())) {
                                            showSnackbar(getString(R.string.action_create_error_1));
                                            continue;
                                        }

                                        // Check if the file to copy already exists or not
                                        final File target = new File(currentDir, file.getName());
                                        if (target.exists()) {
                                            // The loop does not wait for this dialog. Files
                                            // without a conflict are copied before any dialog is
                                            // answered, and several conflicts stack several
                                            // dialogs.
                                            try {
                                                // A dialog box is shown for any conflict
                                                new AlertDialog.Builder(FileExplorerActivity.this)
                                                        .setMessage(getString(R.string.error_copy_2) +
                                                                ": " + file.getName())
                                                        .setCancelable(false)
                                                        .setPositiveButton(getString(R.string.overwrite),
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog,
                                                                                        int id) {
                                                                        try {
                                                                            // Copy the file into the target directory
                                                                            File copiedFile = FileNames.copyInto(file,
                                                                                    target.getParentFile());
                                                                            // The copied file is added before the original is
                                                                            // removed from the list.
                                                                            adapter.addItems(new File[]{copiedFile});
                                                                            if (move) {
                                                                                file.delete();
                                                                            }
                                                                            adapter.removeItem(file);
                                                                            adapter.refresh();
                                                                            dialog.cancel();
                                                                        }
                                                                        catch (Exception e) {
                                                                            // a failed copy is shown as the other actions show theirs
                                                                            showSnackbar(e.getMessage());
                                                                        }
                                                                    }
                                                                })
                                                        .setNeutralButton(getString(R.string.cancel),
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog,
                                                                                        int id) {
                                                                        // cancel the dialog
                                                                        dialog.cancel();
                                                                    }
                                                                })
                                                        .create()
                                                        .show();
                                            }
                                            catch (Exception e) {
                                                // The dialog could not be shown
                                                e.printStackTrace();
                                            }
                                        }
                                        else {
                                            // Performing a copy operation in case no filename
                                            // exists in the current directory.
                                            // If cloud storage is enabled, queue the copy for the cloud
                                            if (preferences.getBoolean("dropbox_switch_pref", false)) {
                                                queueCloudOperation(file.getAbsolutePath(),
                                                        OPERATION_TYPE.OP_COPY_TO, currentDir.getAbsolutePath(),
                                                        CLOUD_STORAGE_TYPE.DROPBOX);
                                            }
                                            else if (preferences.getBoolean("one_drive_switch_pref", false)) {
                                                queueCloudOperation(file.getAbsolutePath(),
                                                        OPERATION_TYPE.OP_COPY_TO, currentDir.getAbsolutePath(),
                                                        CLOUD_STORAGE_TYPE.ONE_DRIVE);
                                            }
                                            // The local copy is made whether or not a cloud switch
                                            // is on. A move is a copy followed by deleting the
                                            // original, so if copyInto throws, the original is
                                            // left in place.
                                            File copiedFile = FileNames.copyInto(file, currentDir);
                                            adapter.addItems(new File[]{copiedFile});
                                            if (move) {
                                                // Delete the original references after copying
                                                FileNames.deleteFile(file);
                                            }
                                            // if a new file is copied, navigateTo() will not be called
                                            // and we'll end up with no way to hide the TextView
                                            // so just hide it just in case
                                            if (noFilesText.getVisibility() == View.VISIBLE) {
                                                noFilesText.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    showSnackbar(e.getMessage());
                                }
                            }
                        });
        snackbar.show();
    }

    /**
     * This is a substring test on the cloud root path. It is true when a selected path is the root
     * itself or any folder above it. For example, root /sdcard/CountThings/A matches a selected
     * /sdcard/CountThings. The refusal snackbar is shown here, so callers only skip their action.
     * An empty selection returns false.
     */
    private boolean containsDropboxRoot(List<File> files) {
        String root = AppUtils.getCloudRoot(FileExplorerActivity.this);
        for (File current : files) {
            if (root.contains(current.getAbsolutePath())) {
                showSnackbar("You're trying to change the structure of your Dropbox Root Directory." +
                        " This is not possible.");
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the toolbar title
     */
    final void updateTitle() {
        if (adapter.hasSelection()) {
            int selectionCount = adapter.selection.size();
            // For example, three selected items show "3 " followed by the selected text.
            collapsingToolbar.setTitle(String.format("%s " + getString(R.string.selected),
                    selectionCount));
        }
        else {
            // show the search query while searching, else the app name
            if (searchQuery != null) {
                collapsingToolbar.setTitle(String.format("Search for %s", searchQuery));
            }
            else {
                collapsingToolbar.setTitle(getResources().getString(R.string.app_name));
            }
        }
    }

    /**
     * Updates navigation related to the navigation icon
     */
    final void updateNavigation() {
        // The clear icon either drops the selection or closes the activity. Closing sets no
        // result, so the caller gets RESULT_CANCELED.
        toolbar.setNavigationIcon(R.drawable.ic_clear);
        if (adapter.hasSelection()) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.clearSelection();
                }
            });
        }
        else {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Shares the selected files
     */
    private void shareSelected() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("*/*");

        ArrayList<Uri> uris = new ArrayList<>();
        Iterator<File> iterator = adapter.getSelectedFiles().iterator();
        while (iterator.hasNext()) {
            File file = iterator.next();
            // Folders are left out. With only folders selected, the share chooser still starts
            // with an empty stream list.
            if (file.isFile()) {
                uris.add(Uri.fromFile(file));
            }
        }

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(shareIntent);
    }

    /**
     * Queues a cloud storage operation for the given path. A rename is given the new name,
     * a copy or move the target directory.
     *
     * @param path - files path must be given
     */
    public final void queueCloudOperation(String path, OPERATION_TYPE type, String newName, CLOUD_STORAGE_TYPE cloudStorageType) {
        // newName depends on the type: "" for delete, the new name or full new path for rename,
        // and the target folder for copy or move. Any other type is ignored.
        switch (type) {
            case OP_DELETE:
                // Case for delete operation...
                AppUtils.removeQueueItem(FileExplorerActivity.this, new QueueItem(path,
                        OPERATION_TYPE.OP_DELETE, cloudStorageType));
                break;
            case OP_RENAME:
                // Case for renaming file
                AppUtils.renameQueueItem(FileExplorerActivity.this, new QueueItem(path,
                        OPERATION_TYPE.OP_RENAME, cloudStorageType), newName);
                break;
            case OP_COPY_TO:
                // Case for copy file
                AppUtils.moveQueueItem(FileExplorerActivity.this, new QueueItem(path,
                        OPERATION_TYPE.OP_COPY_TO, cloudStorageType), newName);
                break;
            case OP_MOVE_TO:
                // Case for moving a file
                AppUtils.retargetQueueItem(FileExplorerActivity.this, new QueueItem(path,
                        OPERATION_TYPE.OP_COPY_TO, cloudStorageType), newName);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // show a snackbar explaining that permissions are necessary to
                    // access files
                    Snackbar.make(coordinatorLayout,
                            getString(R.string.permission_required),
                            Snackbar.LENGTH_INDEFINITE).show();
                }
                else {
                    loadFiles();
                }
            }
            break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private final class FileItemListener implements SelectionListener {
        private final Context context;

        private FileItemListener(Context context) {
            this.context = context;
        }

        @Override
        public void onItemClick(int pos) {
            // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
            if (pos < 0) {
                // ignore invalid positions
                return;
            }
            final File clickedFile = adapter.getItem(pos);

            // Update the displayed path
            if (clickedFile.isDirectory()) {
                // The path text changes even when a folder tap only toggles its selection.
                currentPathText.setText(clickedFile.getAbsolutePath());
            }

            // Setting selected file
            selectedFile = clickedFile;

            // Tapping a file toggles its selection
            if (clickedFile.isFile()) {
                // A file tap only toggles selection; choosing or opening it is done through the
                // check action.
                adapter.toggleSelection(pos);
            }
            else if (adapter.hasSelection()) {
                adapter.toggleSelection(pos);
            }
            else // if the selection is empty
                if (clickedFile.isDirectory()) {
                    if (clickedFile.canRead()) {
                        // the user can navigate into the directory
                        navigateTo(clickedFile);
                    }
                    else {
                        showSnackbar(getString(R.string.action_open_error));
                    }
                }
                else if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
                    // the user requested a content URI, so return the File URI along with
                    // its mime type, so that the calling Activity can make sense of it
                    Intent intent = new Intent();
                    intent.setDataAndType(Uri.fromFile(clickedFile), FileNames.getMimeType(clickedFile));

                    // set the result to RESULT_OK and include the
                    // intent containing the file URI, mime type, etc
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }

                // default case: start implicit intent
                else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(clickedFile), FileNames.getMimeType(clickedFile));
                        startActivity(intent);
                    }
                    catch (Exception e) {
                        // no app can open the file
                        showSnackbar(String.format("Cannot open %s", clickedFile.getName()));
                    }
                }
        }

        @Override
        public boolean onItemLongClick(int pos) {
            // A long press toggles any item, folders included, and consumes the event.
            adapter.toggleSelection(pos);
            return true;
        }
    }

}
