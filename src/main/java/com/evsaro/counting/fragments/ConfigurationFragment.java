/*
 * Shows two lists of stored counting configurations, one from the false-flag listing of
 * ContentFileStore.listDv2Files and one from the true-flag listing, and makes sure one
 * configuration is enabled when none is. onResume rebuilds both lists through refreshLists. The
 * check-for-updates link runs ConfigurationSyncTask. The task gathers local file info on a
 * background thread, asks the server which files to fetch, then requests and saves each file in
 * its own callback. The shared completedCount decides when every callback has finished, so the
 * lists can be refreshed and the progress dialog closed.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.DialogHelper;
import com.evsaro.counting.adapter.ConfigAdapter;
import com.evsaro.counting.api.ApiService;
import com.evsaro.counting.api.RequestWrapper;
import com.evsaro.counting.api.ResultCallback;
import com.evsaro.counting.api.model.CheckRegisteredConfigRequest;
import com.evsaro.counting.api.model.CheckUnregisteredConfigRequest;
import com.evsaro.counting.data.model.BaseResponse;
import com.evsaro.counting.data.model.FileInfoWithDbId;
import com.evsaro.counting.data.model.FilesInfoListResponse;
import com.evsaro.counting.data.model.FilesInfoResponse;
import com.evsaro.counting.session.StoredItem;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.ContentFileStore;
import com.evsaro.counting.widget.DVTextView;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.counting.widget.TopBarController.TopBarListener;
import com.evsaro.countpipes.R;

import java.util.ArrayList;

/**
 * Renders the lists of configurations and checks the server for configuration updates.
 */
public final class ConfigurationFragment extends Fragment implements TopBarListener {

  /**
   * Static, so the static hasNoSelection can use it. It is set in onCreateView, so at least one
   * instance must have created its view before hasNoSelection is called.
   */
  static MainActivity mainActivity;
  // List of assets and workspace configurations
  private ListView assetsList, workspaceList;
  /**
   * Assigned by refreshLists only while logged in. It starts null, and refreshLists treats null
   * the same as an empty list.
   */
  private ArrayList<String> selectedFiles;
  private LinearLayout customConfigLayout;
  /**
   * Created fresh in onResume and used by ConfigurationSyncTask for every request.
   */
  ApiService requestSender;

  /**
   * Reset in onPreExecute and incremented by each per-file callback. For example, when the server
   * lists 3 files, the third completed callback triggers refreshLists and closes the progress
   * dialog.
   */
  int completedCount;

  /**
   * Checks the selection of configurations in the application.
   *
   * @return True if nothing is selected.
   */
  public static boolean hasNoSelection() {
    // Only the true-flag workspace listing is checked, and asset items are ignored. When logged
    // out the list stays empty, so the method returns true.
    ArrayList<String> savedFileNames = new ArrayList<String>();
    ArrayList<StoredItem> workspaceItems = new ArrayList<StoredItem>();
    if (UserSession.getInstance().loggedIn) {
      savedFileNames =
          ContentFileStore.listDv2Files(mainActivity, true);
    }
    for (String file : savedFileNames) {
      workspaceItems.add(new StoredItem(file, false, mainActivity, "", UserSession
          .getInstance().loggedIn, false));
    }
    boolean hasNoSelection = true;
    // The loop does not stop at the first match; a single enabled item is enough to return false.
    for (StoredItem storedItem : workspaceItems) {
      if (storedItem.enabled) {
        hasNoSelection = false;
      }
    }
    return hasNoSelection;

  }

  /**
   * Returns to SettingsFragment and passes on whichever origin flag MainActivity holds. fromEdit
   * wins if both are set, and no arguments are attached when neither is set.
   */
  @Override
  public void onBackClicked() {
    final SettingsFragment s = new SettingsFragment();
    Bundle bundle = new Bundle();
    if (mainActivity.bFromEdit) {
      bundle.putBoolean("fromEdit", true);
      s.setArguments(bundle);
    } else if (mainActivity.bFromSave) {
      bundle.putBoolean("fromSave", true);
      s.setArguments(bundle);
    }
    mainActivity.replaceFragment(s);
  }

  /**
   * Nothing happens here because onViewCreated hides the next label.
   */
  @Override
  public void onNextClicked() {

  }

  /**
   * Rebuilds the list with updated configuration items based on the stored files.
   */
  public void refreshLists() {
    // allItems is both lists combined, used only to pick a default selection.
    ArrayList<StoredItem> assetItems = new ArrayList<StoredItem>();
    ArrayList<StoredItem> workspaceItems = new ArrayList<StoredItem>();
    // The false-flag listing fills the asset list. The true-flag listing below fills the workspace
    // list, and only while logged in.
    ArrayList<String> savedFileNames = ContentFileStore.listDv2Files(mainActivity, false);
    for (String file : savedFileNames) {
      assetItems
          .add(new StoredItem(file, true, mainActivity, "",
              UserSession.getInstance().loggedIn, false));
    }
    if (UserSession.getInstance().loggedIn) {
      selectedFiles = ContentFileStore.listDv2Files(mainActivity, true);
    }
    ArrayList<StoredItem> allItems = new ArrayList<StoredItem>();
    // With workspace files present, the default choice spans both lists. For example, with 2
    // assets and 1 workspace file all disabled, disabledCount is 3, which equals the size, so the
    // first asset is enabled.
    if (selectedFiles != null && selectedFiles.size() != 0) {
      for (String file : selectedFiles) {
        workspaceItems
            .add(new StoredItem(file, false, mainActivity, "",
                UserSession.getInstance().loggedIn, false));
      }
      allItems.addAll(assetItems);
      allItems.addAll(workspaceItems);
      workspaceList.setVisibility(View.VISIBLE);
      workspaceList.setAdapter(new ConfigAdapter(mainActivity, workspaceItems, false));
      customConfigLayout.setVisibility(View.VISIBLE);
      int disabledCount = 0;
      for (int i = 0; i < allItems.size(); i++) {
        StoredItem storedItem = allItems.get(i);
        if (!storedItem.enabled) {
          disabledCount++;
        }
      }
      // If nothing in either list is enabled, the first item is enabled so one configuration is
      // always selected. allItems is non-empty here because selectedFiles is.
      if (disabledCount == allItems.size()) {
        allItems.get(0).setEnabled(true, UserSession
            .getInstance().loggedIn);
      }
    } else {
      workspaceList.setVisibility(View.GONE);
      customConfigLayout.setVisibility(View.GONE);
      // A single asset is enabled unconditionally, even when a different configuration was enabled
      // before.
      if (assetItems.size() == 1) {
        StoredItem storedItem = assetItems.get(0);
        storedItem.setEnabled(true, UserSession.getInstance().loggedIn);
      } else {
        int disabledCount = 0;
        for (int i = 0; i < assetItems.size(); i++) {
          StoredItem storedItem = assetItems.get(i);
          if (!storedItem.enabled) {
            disabledCount++;
          }
        }
        // The size check matters because with no assets 0 equals 0, and get(0) would then throw.
        if (disabledCount == assetItems.size() && assetItems.size() > 0) {
          assetItems.get(0).setEnabled(true, UserSession
              .getInstance().loggedIn);
        }
      }
    }
    // These two entries are appended after the default-selection check, so they are never counted
    // or auto-enabled. They always sit at the end of the asset list.
    assetItems.add(new StoredItem(getString(R.string.manual_counting), false,
        mainActivity, "",
        UserSession.getInstance().loggedIn,
        true));
    assetItems.add(new StoredItem(getString(R.string.contact_us_config), false,
        mainActivity, "", UserSession
        .getInstance().loggedIn, true));
    // A new adapter is set on every call, replacing the previous contents of the list.
    assetsList.setAdapter(new ConfigAdapter(mainActivity, assetItems, true));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Must run before onViewCreated and before any other method that uses mainActivity.
    mainActivity = ((MainActivity) getActivity());
    return inflater.inflate(R.layout.fragment_configuration, container, false);
  }

  @Override
  public void onResume() {
    super.onResume();
    requestSender = new ApiService(getActivity());
    // Running here instead of in onViewCreated reloads the lists each time the screen comes back
    // into view; the views are already bound by then.
    refreshLists();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // TopBar initialization
    mainActivity.topBarController = new TopBarController(view.findViewById(R.id.topBar));
    TopBarController topBarController = mainActivity.topBarController;
    topBarController.setLabelsWithNext(getString(R.string.settings), getString(R
            .string.configurations),
        null);
    topBarController.listener = this;
    // Label index 2 is the next label; it is hidden because onNextClicked does nothing.
    topBarController.getLabel(2).setVisibility(View.INVISIBLE);
    DVTextView checkForUpdates = (DVTextView) view.findViewById(R.id.txtCheckForUpdates);
    customConfigLayout = (LinearLayout) view.findViewById(R.id.ll_custom_configuration_text);
    // Initialize list variables
    assetsList = (ListView) view.findViewById(R.id.lv_configurations_assets);
    workspaceList = (ListView) view.findViewById(R.id.lv_configurations_ws);
    checkForUpdates.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The network is checked before starting the task, so the progress dialog is never shown
        // while offline.
        if (AppUtils.isNetworkAvailable(mainActivity)) {
          new ConfigurationSyncTask().execute();
        } else {
          DialogHelper.showDialog(mainActivity,
              getString(R.string.no_internet_connection_message1),
              getString(R.string.no_internet_connection_message2), true);
        }
      }

    });
  }

  /**
   * An inner class, so it reads and writes the fragment's completedCount and requestSender and
   * calls refreshLists.
   */
  public final class ConfigurationSyncTask extends
      AsyncTask<Object, Object, Object> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Runs on the UI thread before doInBackground, so the counter is zeroed before any callback
      // can increment it.
      completedCount = 0;
      AppUtils.showProgress(mainActivity,
          getString(R.string.loading), getString(R.string.please_wait));
    }

    @Override
    protected Object doInBackground(Object... params) {
      // A null or empty result, or being logged out, skips the merge, and the listing is returned
      // unchanged.
      FilesInfoResponse savedFiles = ContentFileStore.listFileInfos(getActivity(), false);
      if (UserSession.getInstance().loggedIn && savedFiles != null &&
          savedFiles.FilesInfoV2.length != 0) {
        // The merged array puts the saved entries first. For example, 3 saved and 2 local entries
        // give an array of 5, with saved at indices 0 to 2 and local at 3 to 4.
        FilesInfoResponse localAssets = ContentFileStore.listFileInfos(getActivity(), true);
        if (localAssets != null) {
          FilesInfoResponse updatedSavedFiles = new FilesInfoResponse
              (savedFiles.FilesInfoV2.length + localAssets.FilesInfoV2.length);
          System.arraycopy(savedFiles.FilesInfoV2, 0, updatedSavedFiles
              .FilesInfoV2, 0, savedFiles.FilesInfoV2.length);
          System.arraycopy(localAssets.FilesInfoV2, 0, updatedSavedFiles.FilesInfoV2,
              savedFiles.FilesInfoV2.length, localAssets.FilesInfoV2.length);
          savedFiles = updatedSavedFiles;
        } else {
          // With no second listing, the saved entries are copied into a new response of the same
          // length.
          FilesInfoResponse updatedSavedFiles = new FilesInfoResponse(savedFiles.FilesInfoV2
              .length);
          System.arraycopy(savedFiles.FilesInfoV2, 0, updatedSavedFiles.FilesInfoV2, 0,
              savedFiles.FilesInfoV2.length);
          savedFiles = updatedSavedFiles;
        }
      }
      return savedFiles;
    }

    @Override
    protected void onPostExecute(final Object results) {
      // Runs on the UI thread with the value from doInBackground. The login state picks the
      // unregistered or the registered check.
      final FilesInfoResponse filesInfoResponse = (FilesInfoResponse) results;
      if (!UserSession.getInstance().loggedIn) {
        String bundleId = AppUtils.getAppIdentity(mainActivity);
        RequestWrapper requestWrapper = new RequestWrapper(new CheckUnregisteredConfigRequest(bundleId,
                filesInfoResponse));
        requestSender.execute(requestWrapper,
            new ResultCallback() {
              @Override
              public void onResult(BaseResponse result, Throwable exception) {
                // A null result shows the offline dialog only when the network is down; the
                // progress dialog is closed in both cases.
                if (result == null) {
                  if (!AppUtils.isNetworkAvailable(mainActivity)) {
                    DialogHelper.showDialog(getActivity(),
                        getString(R.string.no_internet_connection_message1),
                        getString(R.string.no_internet_connection_message2), true);
                  }
                  AppUtils.dismissProgress();
                } else {
                  final FilesInfoListResponse res = (FilesInfoListResponse) result;
                  // If the server lists no files, nothing is downloaded and the lists are not
                  // refreshed.
                  if (res.FilesInfoV2.length == 0) {
                    AppUtils.dismissProgress();
                  } else {
                    for (int i = 0; i < res.FilesInfoV2.length; i++) {
                      // Each listed entry is flagged before its request is built, and each file is
                      // requested with a session id of "-1".
                      res.FilesInfoV2[i].Flagged = true;
                      RequestWrapper request = ApiService
                          .createConfigFileRequest("-1", AppUtils.getDeviceInfo
                                  (mainActivity),
                              AppUtils.getAppIdentity(mainActivity), res.FilesInfoV2[i]);
                      requestSender.execute(request, new ResultCallback() {
                        @Override
                        public void onResult(BaseResponse result, Throwable exception) {
                          // An error result closes the progress dialog and shows the server's
                          // error text. Only non-error results, including null, advance
                          // completedCount.
                          if (result != null && result.HasError) {
                            AppUtils.dismissProgress();
                            DialogHelper.showDialog(getActivity(), getString(R.string.error),
                                result.Error, true);
                          } else {
                            if (result != null) {
                              // In this branch every file is saved with a false flag, and no
                              // thumbnail is extracted.
                              FileInfoWithDbId fileInfo = (FileInfoWithDbId) result;
                              ContentFileStore.saveFile(mainActivity, fileInfo, false);
                            } else {
                              if (!AppUtils.isNetworkAvailable(mainActivity)) {
                                AppUtils.dismissProgress();
                                DialogHelper.showDialog(getActivity(),
                                    getString(R.string.no_internet_connection_message1),
                                    getString(R.string.no_internet_connection_message2), true);
                              }
                            }
                            completedCount++;
                            // Callbacks can finish in any order, so only the count reaching the
                            // listed length shows that all of them are done.
                            if (completedCount == res.FilesInfoV2.length) {
                              refreshLists();
                              AppUtils.dismissProgress();
                            }
                          }
                        }
                      });
                    }
                  }
                }
              }
            });
      } else {
        // For a logged-in user, the check is keyed by the session id instead of the app identity.
        String userUUID = UserSession.getInstance().sessionId;
        RequestWrapper requestWrapper = new RequestWrapper(new CheckRegisteredConfigRequest
            (userUUID, filesInfoResponse));
        requestSender.execute(requestWrapper, new ResultCallback() {
          @Override
          public void onResult(BaseResponse result, Throwable exception) {
            if (result != null) {
              final FilesInfoListResponse filesInfo = (FilesInfoListResponse) result;
              // Keeps the .dv2 entries of the server's list in the shared static on MainActivity.
              MainActivity.serverDv2Files = ContentFileStore.filterDv2Files
                  (filesInfo);
              // A null or empty list closes the progress dialog without refreshing or downloading
              // anything.
              if (filesInfo.FilesInfoV2 == null || filesInfo.FilesInfoV2.length == 0) {
                AppUtils.dismissProgress();
              } else {
                for (int i = 0; i < filesInfo.FilesInfoV2.length; i++) {
                  // Copied into a final variable so each callback reads its own entry's IsSystem
                  // value.
                  final int index = i;
                  filesInfo.FilesInfoV2[i].Flagged = true;
                  // Unlike the unregistered branch, each file request carries the user's session
                  // id.
                  RequestWrapper request = ApiService.createConfigFileRequest
                      (UserSession.getInstance().sessionId,
                          AppUtils.getDeviceInfo(mainActivity), AppUtils.getAppIdentity
                              (mainActivity), filesInfo.FilesInfoV2[i]);
                  requestSender.execute(request, new ResultCallback() {
                    @Override
                    public void onResult(BaseResponse result, Throwable exception) {
                      // The error path closes the dialog without advancing completedCount.
                      if (result != null && result.HasError) {
                        AppUtils.dismissProgress();
                        DialogHelper.showDialog(getActivity(), getString(R.string.error),
                            result.Error, true);
                      } else {
                        if (result != null) {
                          FileInfoWithDbId fileInfo = (FileInfoWithDbId) result;
                          // saveFile runs before extractThumbnail, and both get the same flag, which is
                          // the inverse of IsSystem.
                          if (filesInfo.FilesInfoV2[index] != null) {
                            ContentFileStore.saveFile(mainActivity, fileInfo,
                                !filesInfo.FilesInfoV2[index].IsSystem);
                            ContentFileStore
                                .extractThumbnail(mainActivity, fileInfo, !filesInfo.FilesInfoV2[index]
                                    .IsSystem);
                          }
                        } else {
                          if (!AppUtils.isNetworkAvailable(mainActivity)) {
                            AppUtils.dismissProgress();
                            DialogHelper.showDialog(getActivity(),
                                getString(R.string.no_internet_connection_message1),
                                getString(R.string.no_internet_connection_message2), true);
                          }
                        }
                        // Null results also count, so a file that failed to arrive still lets the
                        // last callback trigger the refresh.
                        completedCount++;
                        if (completedCount == filesInfo.FilesInfoV2.length || filesInfo
                            .FilesInfoV2.length == 0) {
                          refreshLists();
                          AppUtils.dismissProgress();
                        }
                      }
                    }
                  });
                }
              }
            } else {
              // A null result with the network up shows no dialog; the progress is dismissed
              // either way.
              if (!AppUtils.isNetworkAvailable(mainActivity)) {
                DialogHelper.showDialog(getActivity(),
                    getString(R.string.no_internet_connection_message1),
                    getString(R.string.no_internet_connection_message2), true);
              }
              AppUtils.dismissProgress();
            }
          }
        });
      }
    }
  }
}
