package com.elrizo.SunidhiChauhanSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.elrizo.SunidhiChauhanSongs.Playlist.PlaylistExpander;
import com.elrizo.SunidhiChauhanSongs.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that runs asynchronously to prepare and load playlists
 * without impeding the UI.
 */
public class PlaylistManager extends IntentService {

	/** Actions ***/

	/**
	 * "Load and prepare a playlist in the background."
	 */
	private static final String ACTION_LOAD =
			"com.elrizo.SunidhiChauhanSongs.Audioplayer_1581370106_bdc6dec8c4.PlaylistManager.action.LOAD";

	/**
	 * "Instantiate a playlist in the background."
	 */
	private static final String ACTION_EXPAND =
			"com.elrizo.SunidhiChauhanSongs.Audioplayer_1581370106_bdc6dec8c4.PlaylistManager.action.EXPAND";

	/**
	 * "Save a playlist in the background."
	 */
	private static final String ACTION_SAVE =
			"com.elrizo.SunidhiChauhanSongs.Audioplayer_1581370106_bdc6dec8c4.PlaylistManager.action.SAVE";

	/**
	 * "Cancel loading a playlist in the background immediately."
	 */
	private static final String ACTION_CANCEL =
			"com.elrizo.SunidhiChauhanSongs.Audioplayer_1581370106_bdc6dec8c4.PlaylistManager.action.CANCEL";

	/** Broadcast Actions ***/

	/**
	 * "Loading a playlist is complete." (Not the same thing as
	 * "playlist is expanded in memory.")
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.elrizo.SunidhiChauhanSongs.Audioplayer_1581370106_bdc6dec8c4.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * "Expanding a playlist is complete."
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.elrizo.SunidhiChauhanSongs.Audioplayer_1581370106_bdc6dec8c4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * "Saving a playlist is complete."
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.elrizo.SunidhiChauhanSongs.Audioplayer_1581370106_bdc6dec8c4.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * "The playlist could not be loaded."
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.elrizo.SunidhiChauhanSongs.Audioplayer_1581370106_bdc6dec8c4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * "Something went wrong and the playlist could not be loaded (or saved, or
	 * any of the other actions that can be done by this IntentService).
	 */
	private static final String BROADCAST_ERROR =
			"com.elrizo.SunidhiChauhanSongs.Audioplayer_1581370106_bdc6dec8c4.PlaylistManager.broadcast.ERROR";

	/** Extras ***/

	/**
	 * Intent extra for identifying the file where the playlist is saved,
	 * or should be saved.
	 */
	private static final String EXTRA_FILENAME =
			"com.elrizo.SunidhiChauhanSongs.PlaylistManager.extra.FILENAME";

	/**
	 * Intent extra for the maximum age of a saved playlist before it counts
	 * as stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.elrizo.SunidhiChauhanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Intent extra for the resource id of the string array of track files.
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.elrizo.SunidhiChauhanSongs.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Intent extra for the resource id of the string array of track titles.
	 */
	private static final String EXTRA_TITLES_RES_ID =
			"com.elrizo.SunidhiChauhanSongs.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Intent extra for the resource id of the string array of track
	 * descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.elrizo.SunidhiChauhanSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent extra for the resource id of the string array of track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.elrizo.SunidhiChauhanSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Intent extra for identifying that a playlist should be saved to disk
	 * after it has been expanded from the arrays of strings.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.elrizo.SunidhiChauhanSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status of the last operation performed by this service.
	 */
	private static final String EXTRA_STATUS =
			"com.elrizo.SunidhiChauhanSongs.PlaylistManager.extra.STATUS";

	/**
	 * An identifier for a playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.elrizo.SunidhiChauhanSongs.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The shared preferences file for this class.
	 */
	private static final String SHARED_PREFERENCES_FILE =
			"com.elrizo.SunidhiChauhanSongs.Audioplayer_1581370106_bdc6dec8c4.PlaylistManager";

	/**
	 * The STATUS of the last-known operation performed by this IntentService.
	 */
	private static final String PREFERENCE_STATUS =
			"STATUS";

	/**
	 * Static, so the active playlist is shared with callers of getActivePlaylist and
	 * setActivePlaylist and outlives this service instance.
	 */
	private static Playlist activePlaylist = null;

	private LocalBroadcastManager broadcaster;

	/**
	 * The volatile fields below are written on the main thread by onStartCommand and read on the
	 * worker thread that runs onHandleIntent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile PlaylistStore playlistStore;

	private volatile PlaylistExpander playlistExpander;

	private volatile boolean cancelled = false;

	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public PlaylistManager() {
		super("PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to perform a LOAD action
	 * with the given parameters.
	 *
	 * @param context the calling activity
	 * @param filename the name of the saved PlaylistManager file to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 means a playlist loaded through this intent is never treated as
		// stale; the one-day default in onHandleIntent applies only when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		playlistStore = new PlaylistStore();

		if (playlistStore != null) {
			try {
				// Taken before the read, so the time spent reading does not add to the age. Saved
				// 2 hours ago with a maximum age of 86400000 gives an age of 7200000 and counts as
				// fresh; saved 25 hours ago it counts as stale.
				long now = System.currentTimeMillis();
				playlistStore.read(this, filename);

				// An empty store or a FAILED mode leaves playlist null and the status unchanged.
				if (!playlistStore.isEmpty()
						&& !PlaylistStore.StoreMode.FAILED.equals(playlistStore.mode)) {

					// a maximum age of zero or less never counts as stale
					long ageInMilliseconds = now - playlistStore.savedAt;
					// An age below zero means savedAt lies ahead of now; it counts as stale unless
					// the maximum age is zero or less.
					if (maxAgeInMilliseconds <= 0
							|| (ageInMilliseconds >= 0
									&& ageInMilliseconds <= maxAgeInMilliseconds)) {
						
						playlist = new Playlist(playlistStore, this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the saved status from a previous execution of this service from
	 * the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
				contextWrapper.getSharedPreferences(
						SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);

		// valueOf throws IllegalArgumentException for a stored name that matches no PlaylistStatus
		// constant.
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			// statuses are stored by enum name
			result = PlaylistStatus.valueOf(
					prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Returns the prefix shared by this service's actions and broadcasts.
	 */
	public static String getActionPrefix() {
		// Matches the start of the ACTION_ and BROADCAST_ strings but not the EXTRA_ keys, which
		// lack the class segment.
		return "com.elrizo.SunidhiChauhanSongs.Audioplayer_1581370106_bdc6dec8c4.PlaylistManager.";
	}

	/***
	 * Returns the active playlist.
	 */
	static Playlist getActivePlaylist() {
		return activePlaylist;
	}

	/**
	 * Sets the active playlist.
	 */
	static void setActivePlaylist(Playlist activePlaylist) {
		PlaylistManager.activePlaylist = activePlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the error report below. A null playlist, a null or
					// empty filename, or a failed write all fall through to ERROR_SAVING.
					return;
				} catch (IOException e) {
					e.printStackTrace();
					// pass thru to "ERROR_SAVING"
				}
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Every status change is persisted so that readStatus, isLoading and the other static
		// checks can see it from other components.
		saveStatus(PREFERENCE_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		this.broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String identifier, PlaylistStatus status) {
		SharedPreferences prefs =
				this.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(identifier, status.name());
				// commit writes before returning, so a readStatus that follows sees this status.
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		// A null filename or playlist id is left out, so receivers get null for that extra.
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		this.broadcaster.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = PlaylistStatus.EXPANDING.equals(
				readStatus(contextWrapper));

		return result;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean isLoading =
				PlaylistStatus.LOADING.equals(status)
					|| PlaylistStatus.EXPANDING.equals(status);

		return isLoading;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts here as well as in isLoading, since an expansion can end with a save.
		boolean isSaving =
				PlaylistStatus.SAVING.equals(status)
					|| PlaylistStatus.EXPANDING.equals(status);

		return isSaving;
	}

	@Override
	public void onCreate() {
		super.onCreate();

	    this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// unless saving, cancel a store that is still pending or running
		if (!PlaylistStatus.SAVING.equals(this.status)
		&& this.playlistStore != null
		&& (PlaylistStore.StoreMode.PENDING.equals(this.playlistStore.mode)
				|| PlaylistStore.StoreMode.RUNNING.equals(this.playlistStore.mode))) {
			this.playlistStore.mode = PlaylistStore.StoreMode.CANCELLED;
		}

		// cancel an expansion that is still pending or running
		if (this.playlistExpander != null
		&& (PlaylistExpander.ExpanderMode.PENDING.equals(this.playlistExpander.mode)
				|| PlaylistExpander.ExpanderMode.RUNNING.equals(this.playlistExpander.mode))) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeInMilliseconds =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

					// An empty store is reported as cancelled just like an explicit cancel. The
					// expander can be left over from an earlier EXPAND in this same service
					// instance.
					if (this.cancelled
							|| (this.playlistStore != null
								&& this.playlistStore.isEmpty())
							|| (this.playlistExpander != null
									&& this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

						return; // fail (cut and run)
					}

					if (playlist != null) {
						Intent intentLoaded = new Intent();
						intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// activePlaylist is set before the broadcast so that receivers calling
						// getActivePlaylist already see the new playlist.
						activePlaylist = playlist;
						intentLoaded.putExtra(EXTRA_FILENAME, filename);
						intentLoaded.putExtra(EXTRA_PLAYLIST_ID,
								playlist.playlistId);

						this.broadcaster.sendBroadcast(intentLoaded);

						return;
					} else {
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading failed, for example NOT_FOUND,
						// STALE or ERROR_LOADING.
						intentNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
						intentNotLoaded.putExtra(EXTRA_FILENAME, filename);

						this.broadcaster.sendBroadcast(intentNotLoaded);

						return; // partial fail
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);

					return; // fail
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist current = activePlaylist;

				if (current != null) {
					String playlistId = current.playlistId;
					// A missing resource id extra defaults to 0, and getStringArray rejects that
					// id with Resources.NotFoundException.
					int filesId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(filename)
							? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
							: false;

					Playlist playlist = null;
					Resources resources = null;

					if (this.cancelled) {
						// nothing is expanded
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.playlistId);

						return; // fail (cut and run)
					} else if (current != null
							&& (resources = getResources()) != null) {

						playlistExpander =
								new PlaylistExpander(current.playlistId,
										current.kind);

						if (playlistExpander != null) {
							String[] files =
									resources.getStringArray(filesId);
							String[] titles = resources
									.getStringArray(titlesId);
							String[] descriptions = resources
									.getStringArray(descriptionsId);
							String[] trackTypes = resources
									.getStringArray(trackTypesId);

							playlistExpander.name = current.name;
							playlistExpander.description = current.description;
							playlistExpander.title = current.title;
							playlistExpander.trackType = current.trackType;

							playlist =
									playlistExpander.setTracks(files, titles,
											descriptions, trackTypes).build();
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

						return; // fail (cut and run)
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// hand the expanded playlist to the AudioService
						AudioService.onPlaylistExpanded(playlist);

						Intent intentExpanded = new Intent();
						intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only after the expansion succeeds; the expanded playlist
						// becomes active before the broadcast goes out.
						activePlaylist = playlist;
						intentExpanded.putExtra(EXTRA_PLAYLIST_ID,
								playlist.playlistId);

						this.broadcaster.sendBroadcast(intentExpanded);

						if (saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}

						return; // success
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);

						return; // fail
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);

					return; // fail
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before savePlaylist sets it again, so the SAVING guard in onDestroy already
				// holds while the playlist is read.
				this.setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = activePlaylist;
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);

				this.savePlaylist(playlist, filename);

				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// IntentService queues intents and handles them one at a time on its worker thread.
			// Cancelling here on the main thread takes effect while an earlier LOAD or EXPAND is
			// still running. The queued CANCEL intent itself does nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;

				if (this.playlistStore != null) {
					this.playlistStore.mode = PlaylistStore.StoreMode.CANCELLED;
				}

				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}

				// stopSelf without a start id stops the service even while intents are still
				// queued. onDestroy then cancels any pending store or expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
