/*
 * Builds the settings screen from one of two preference XML files, chosen by whether the user is
 * anonymous, and stores the chosen values in UserPreferences. Two cursor loaders fetch the audios
 * in DOWNLOADING status and their download rows. The Wi-Fi download checkbox stays disabled until
 * both cursors have arrived, because changing it turns both cursors into lists for a
 * RestartDownloadJob. The download folder comes from the system document tree picker or from
 * FileExplorerActivity, and a tree result is stored with a persistable permission. The topics
 * entry opens FavouriteCategoriesActivity, and the logout entry signs out and restarts at the
 * login screen.
 */
package com.galtetro.app.ui.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.preference.PreferenceFragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.galtetro.app.R;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.downloader.jobs.RestartDownloadJob;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.ui.filexplorer.FileExplorerActivity;
import com.galtetro.app.ui.login.LoginMainActivity;
import com.galtetro.app.util.FileUtil;
import com.galtetro.app.util.GaltetroUtils;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Must match the key in the loaded preference XML, or findPreference returns null.
	 */
	private final String FAVOURITE_TOPICS_KEY = "favourite_topics_key";

	private final String LOGOUT_KEY = "LogoutPref";

	private CheckBoxPreference mDownloadPref, mListenPref, mContinuousPlayback, mDeleteAfterListen;
	private Preference mFavouriteTopics, mLogoutPreference;

	/**
	 * Set by onLoadFinished; the Wi-Fi download change is acted on only when both are non-null.
	 */
	private Cursor mAudioCursor, mDownloadCursor;

	private Preference downloadFolder;
	/**
	 * Passed to startActivityForResult so onActivityResult can tell which picker returned.
	 */
	public static final int FILE_EXPLORER_REQUEST = 11;
	private static final String PRIMARY_VOLUME_NAME = "primary";
	public static final int REQUEST_CODE_DOCUMENT_TREE = 42;
	public static final int REQUEST_CODE_DOCUMENT_KITKAT = 43;

	/**
	 * Built from the application context and read by onStart for the download folder summary.
	 */
	private UserPreferences mPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserPreferences userPreferences = new UserPreferences(getActivity());

		if (userPreferences.isAnonymous())
			addPreferencesFromResource(R.xml.preferences_anonymous);
		else
			addPreferencesFromResource(R.xml.preferences);

		mDownloadPref = (CheckBoxPreference) getPreferenceManager().findPreference("DownloadPref");
		// Disabled until both loader cursors are ready; enableWifiPreferences turns it back on.
		mDownloadPref.setEnabled(false);

		if (new UserPreferences(getActivity()).getWifiDownload())
			mDownloadPref.setChecked(true);

		mDownloadPref.setOnPreferenceChangeListener(this);
		mFavouriteTopics = getPreferenceScreen().findPreference(FAVOURITE_TOPICS_KEY);
		mLogoutPreference = getPreferenceScreen().findPreference(LOGOUT_KEY);

		if(!userPreferences.isAnonymous()){
			mLogoutPreference.setSummary(getString(R.string.logout_subtitle,userPreferences.getEmail()));
		}

		mListenPref = (CheckBoxPreference) getPreferenceManager().findPreference("ListenPref");

		if (new UserPreferences(getActivity()).isListenWifi())
			mListenPref.setChecked(true);

		mListenPref.setOnPreferenceChangeListener(this);

		mContinuousPlayback = (CheckBoxPreference) getPreferenceManager().findPreference("ContinuousPlaybackPref");
		mContinuousPlayback.setOnPreferenceChangeListener(this);

		mDeleteAfterListen = (CheckBoxPreference) getPreferenceManager().findPreference("DeleteAudioPref");
		mDeleteAfterListen.setOnPreferenceChangeListener(this);

		// The loader ids choose the query in onCreateLoader and the field that onLoadFinished
		// fills.
		getLoaderManager().initLoader(R.id.loader_settings_audios, null, this);
		getLoaderManager().initLoader(R.id.loader_settings_downloads, null, this);
		mPrefs = new UserPreferences(getActivity().getApplication());

		downloadFolder = findPreference("download_folder");
		downloadFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(Preference preference) {
				// When GaltetroUtils.isAndroid5() is true, the system folder picker returns a tree
				// URI, which onActivityResult handles. Otherwise the app's own file explorer
				// starts with FILE_EXPLORER_REQUEST.
				if (GaltetroUtils.isAndroid5()) {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					startActivityForResult(intent, REQUEST_CODE_DOCUMENT_TREE);
				} else {
					Intent intent = new Intent(getActivity(), FileExplorerActivity.class);
					startActivityForResult(intent, FILE_EXPLORER_REQUEST);
				}
				return true;
			}
		});
	}

	@Override public void onStart() {
		super.onStart();
		GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
		// Refreshed on each start so the summary shows the folder currently stored in preferences.
		downloadFolder.setSummary(mPrefs.getDownloadFolder());
	}

	@Override public void onStop() {
		super.onStop();
		GaltetroUtils.stopTrackServices(getActivity());
	}

	@TargetApi(Build.VERSION_CODES.KITKAT) @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_DOCUMENT_TREE && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				Uri treeUri = data.getData();
				UserPreferences prefs = new UserPreferences(getActivity());
				prefs.setTreeDownloadUri(treeUri);
				// Only the read and write grant bits of the returned intent are kept. Taking them
				// as a persistable permission keeps access to the tree after the app restarts.
				final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				getActivity().getContentResolver()
						.takePersistableUriPermission(treeUri, takeFlags);

				// The folder path is saved only when the tree URI can be turned into a full path;
				// a null path leaves the stored folder unchanged.
				String fullPath = FileUtil.getFullPathFromTreeUri(getActivity(), treeUri);
				String path = fullPath;
				Toast.makeText(getActivity(), path, Toast.LENGTH_LONG).show();
				if (path != null) {
					prefs.setDownloadFolder(path);
				}
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;

		String selectQuery;

		switch (id) {

			case R.id.loader_settings_audios: {
				// The status is passed as a selection argument, which matches Audio rows whose
				// status equals the DOWNLOADING name.
				selectQuery = "status=?";
				String [] params = {String.valueOf(Audio.Status.DOWNLOADING.name())};
				cursorLoader = new CursorLoader(getActivity(), ContentProvider.createUri(Audio.class, null), null, selectQuery, params, null);
				break;
			}

			case R.id.loader_settings_downloads: {
				// The subquery selects AudioDownload rows whose audio column points at an Audio
				// _id in DOWNLOADING status, so both cursors describe the same set of downloads.
				selectQuery = "audio IN (SELECT _id FROM Audio WHERE status= '" + Audio.Status.DOWNLOADING.name() + "')";
				cursorLoader = new CursorLoader(getActivity(), ContentProvider.createUri(AudioDownload.class, null), null, selectQuery, null, null);
				break;
			}

			default:
				break;

		}

		// Null for any id other than the two loader ids.
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
			case R.id.loader_settings_audios:
				mAudioCursor = data;
				break;
			case R.id.loader_settings_downloads:
				mDownloadCursor = data;
				break;
		}
		// Whichever loader finishes second enables the checkbox; later reloads only replace the
		// stored cursor.
		if (mAudioCursor != null && mDownloadCursor != null)
			enableWifiPreferences();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	private void enableWifiPreferences() {
		mDownloadPref.setEnabled(true);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// The change is ignored until both cursors have loaded. The method still returns true, so
		// the framework stores the new checkbox value anyway.
		if (TextUtils.equals(preference.getKey(), "DownloadPref")) {
			if (mAudioCursor != null && mDownloadCursor != null) {	
				//Comprobación de ficheros en descarga
	
				ArrayList<Audio> audios = new ArrayList<Audio>(mAudioCursor.getCount());
				// Rewinding to -1 makes moveToNext start at the first row even if the cursor was
				// read before.
				mAudioCursor.moveToPosition(-1);
				while (mAudioCursor.moveToNext()) {
					Audio audio = new Audio(mAudioCursor);
					audios.add(audio);
				}
				
				ArrayList<AudioDownload> downloads = new ArrayList<AudioDownload>(mDownloadCursor.getCount());
				mDownloadCursor.moveToPosition(-1);
				while (mDownloadCursor.moveToNext()) {
					AudioDownload audio = new AudioDownload(mDownloadCursor);
					downloads.add(audio);
				}	
				
				// The new Wi-Fi setting is saved before the job is queued with the lists of
				// downloading audios and their downloads.
				final boolean wifi = (Boolean) newValue;
				UserPreferences prefs = new UserPreferences(getActivity());
				prefs.setWifiDownload(wifi);
				RestartDownloadJob job = new RestartDownloadJob(getActivity(), audios, downloads);
				GaltetroJobManager.getInstance(getActivity()).addJob(job);
			}
		} else if (TextUtils.equals(preference.getKey(), "ListenPref")) {
			final boolean wifi = (Boolean) newValue;
			UserPreferences prefs = new UserPreferences(getActivity());
			prefs.setListenWifi(wifi);
		}

		// ContinuousPlaybackPref and DeleteAudioPref match neither branch; returning true lets the
		// framework persist their new values.
		return true;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);

		// The topics and logout entries are matched against the Preference objects found in
		// onCreate.
		if (preference.equals(mFavouriteTopics)) {
			startActivity(new Intent(getActivity(), FavouriteCategoriesActivity.class));
		}else if (mLogoutPreference != null && preference.equals(mLogoutPreference)){
			logout();
		}

		return false;
	}

	public void logout() {
		LoginManagerImpl.getInstance(getActivity()).logout(getActivity());
		Intent intent = new Intent(getActivity(), LoginMainActivity.class);
		// CLEAR_TASK together with NEW_TASK makes the login screen the root of a new task, so Back
		// cannot return to the signed-in screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		getActivity().finish();
	}
}
