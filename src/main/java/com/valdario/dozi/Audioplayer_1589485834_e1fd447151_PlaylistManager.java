/*
 * IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. It also persists a LoadStatus in private shared preferences,
 * so other components can poll progress through readStatus and the is... helpers. The playlist
 * that was loaded or expanded is kept in a static field shared across service instances. EXPAND
 * and SAVE both read that field, so a LOAD or a setCurrentPlaylist call must come first.
 * Cancellation arrives through onStartCommand on the main thread, which sets volatile flags and
 * the loader or expander state that the worker checks after its work.
 */
package com.valdario.dozi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589485834_e1fd447151_PlaylistManager extends IntentService {
    /**
     * Shared by the incoming actions and the outgoing broadcasts; the extras use the separate
     * EXTRA_PREFIX namespace.
     */
    static final     String ACTION_PREFIX = "com.valdario.dozi.Audioplayer_1589485834_e1fd447151.PlaylistManager.";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_LOAD   = ACTION_PREFIX + "action.LOAD",
            ACTION_SAVE   = ACTION_PREFIX + "action.SAVE",
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT; error and
     * not-loaded broadcasts carry the LoadStatus name in EXTRA_STATUS.
     */
    static final String
            BROADCAST_ERROR           = ACTION_PREFIX + "broadcast.ERROR",
            BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",

            EXTRA_PREFIX                   = "com.valdario.dozi.PlaylistManager.extra.",
            EXTRA_STATUS                   = EXTRA_PREFIX + "STATUS",
            EXTRA_FILENAME                 = EXTRA_PREFIX + "FILENAME",
            EXTRA_FILES_RES_ID             = EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_TITLES_RES_ID            = EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS        = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            EXTRA_PLAYLIST_ID      = EXTRA_PREFIX + "PLAYLIST_ID"
    ;

    /**
     * The status is stored as the enum constant's name string under the key STATUS.
     */
    private static final String PREFS_NAME  = "com.valdario.dozi.Audioplayer_1589485834_e1fd447151.PlaylistManager",
            PREF_STATUS = "STATUS";

    /**
     * One day (86,400,000 ms = 24 × 60 × 60 × 1000), used when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread.
     */
    @Nullable
    private volatile
    Playlist.PlaylistExpander expander;

    @Nullable
    private volatile
    Playlist.PlaylistLoader   loader;

    /**
     * Set by a CANCEL command and never cleared in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile
    boolean          cancelled;
    /**
     * Mirrors the last persisted status; the broadcasts read it for EXTRA_STATUS.
     */
    private volatile
    LoadStatus       status;
    private
    LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a single service instance; LOAD, EXPAND and setCurrentPlaylist replace
     * it.
     */
    @Nullable
    private static
    Playlist currentPlaylist;

    public Audioplayer_1589485834_e1fd447151_PlaylistManager() {
        super("Audioplayer_1589485834_e1fd447151_PlaylistManager");
        status = LoadStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589485834_e1fd447151_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private @Nullable
    Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileAge = currentTimeMillis - loader.timestamp;
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(LoadStatus.FRESH);

                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works without a running service; it returns UNKNOWN when
     * nothing is saved yet. Enum valueOf throws IllegalArgumentException if the stored string is
     * not a constant name.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus statusCode = LoadStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                statusCode = LoadStatus.valueOf(sharedPreferences.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
            }
        }
        return statusCode;
    }

    @NonNull
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * Lets callers set the playlist that a later EXPAND or SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with no playlist
     * id. Otherwise the loader field is replaced by a saving loader, which onDestroy leaves
     * running while the status is SAVING.
     */
    private void savePlaylist(@Nullable final Playlist playlist, @Nullable final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory field and the preference in step; broadcasts read the field, and
     * readStatus reads the preference.
     */
    private void setStatus(LoadStatus statusCode) {
    	status = statusCode;
        saveStatus(PREF_STATUS, statusCode);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the worker thread, so a readStatus call made after
     * setStatus returns sees the new value.
     */
    private void saveStatus(@Nullable String key, LoadStatus statusCode) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, statusCode.name());
                editor.commit();
            }
        }
    }

    /**
     * The status is read at send time, so every caller sets the status first.
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This helper and the two below read the persisted value, not the field, so any component can
     * call them without binding to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audioplayer_1589485834_e1fd447151_PlaylistManager.readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = Audioplayer_1589485834_e1fd447151_PlaylistManager.readStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = Audioplayer_1589485834_e1fd447151_PlaylistManager.readStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * A save in progress is not cancelled, so a file being written is not cut off; a running or
     * pending expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
    	if (status != LoadStatus.SAVING)
            if (loader != null)
                if (loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	if (expander != null)
    		if (expander.isRunning() || expander.isPending())
    			expander.cancel();
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The persisted status says LOADING before the filename is even checked, so
                // pollers see the load as started at once.
                setStatus(LoadStatus.LOADING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing extra falls back to one day; createLoadIntent always passes 0 instead.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                final Playlist playlist;

                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else
            		playlist = loadPlaylist(filename, maxAgeMillis);

            	// Checks three kinds of cancellation. A load that returned null because the loader
            	// was cancelled ends here as CANCELLED_LOADING rather than NOT_LOADED.
            	if (!cancelled
                        && (this.loader == null || !this.loader.isCancelled())
                        && (this.expander == null || !this.expander.isCancelled())) {
                    // The status from loadPlaylist, for example STALE, NOT_FOUND or ERROR_LOADING,
                    // goes along so receivers can tell the causes apart.
                    if (playlist == null) {
                        Intent failIntent = new Intent();
                        failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failIntent.putExtra(EXTRA_STATUS, status.name());
                        failIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(failIntent);
                    } else if (playlist != null) {
                		Intent successIntent = new Intent();
                		successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                		successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The static field is set before the broadcast, so receivers that call
                		// getCurrentPlaylist see the new playlist.
                		currentPlaylist = playlist;
                		successIntent.putExtra(EXTRA_FILENAME, filename);
                		successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                		broadcastManager.sendBroadcast(successIntent);
                	}
            	} else {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                final Playlist currentPlaylist = Audioplayer_1589485834_e1fd447151_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each id defaults to 0 when absent, and Resources.getStringArray throws
                    // NotFoundException for an id it cannot resolve.
                    final int
                            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set it
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel received before expansion starts stops it here, with the current
                    // playlist's id in the error.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist == null) {
                            playlist = null;
                        } else {
                            Resources resources = getResources();
                            if (resources == null) {
                                playlist = null;
                            } else {
                                // The new expander takes the id, name and metadata of the current
                                // playlist, expands them with the four parallel string arrays,
                                // then builds a new Playlist.
                                this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (this.expander == null) {
                                    playlist = null;
                                } else {
                                    String[] files = resources.getStringArray(filesResId),
                                            titles = resources.getStringArray(titlesResId),
                                            descriptions = resources.getStringArray(descriptionsResId),
                                            trackTypes = resources.getStringArray(trackTypesResId);
                                    this.expander.description = currentPlaylist.description;
                                    this.expander.coverImage = currentPlaylist.coverImage;
                                    this.expander.author = currentPlaylist.author;
                                    this.expander.category = currentPlaylist.category;
                                    playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before the null result, so a cancelled expansion is
                    // never reported as ERROR_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);
                        Intent successIntent = new Intent();
                        successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so a later SAVE or
                        // EXPAND works on the expanded playlist.
                        Audioplayer_1589485834_e1fd447151_PlaylistManager.currentPlaylist = playlist;
                        successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(successIntent);

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audioplayer_1589485834_e1fd447151_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // This is handled by onStartCommand() (cancels the loader or expander)
            }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
			}
		}
		// The super call queues the intent for onHandleIntent, where a CANCEL intent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
