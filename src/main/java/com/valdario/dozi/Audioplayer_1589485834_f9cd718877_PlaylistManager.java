package com.valdario.dozi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * An [IntentService] subclass for handling asynchronous loading of a playlist from file
 * in a service on a separate handler thread.
 *
 */
public class Audioplayer_1589485834_f9cd718877_PlaylistManager extends IntentService {
    static final String ACTION_LOAD = "com.valdario.dozi.Audioplayer_1589485834_f9cd718877.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.valdario.dozi.Audioplayer_1589485834_f9cd718877.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.valdario.dozi.Audioplayer_1589485834_f9cd718877.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.valdario.dozi.Audioplayer_1589485834_f9cd718877.PlaylistManager.action.CANCEL";

    static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.valdario.dozi.Audioplayer_1589485834_f9cd718877.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.valdario.dozi.Audioplayer_1589485834_f9cd718877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.valdario.dozi.Audioplayer_1589485834_f9cd718877.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.valdario.dozi.Audioplayer_1589485834_f9cd718877.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_PLAYLIST_ERROR = "com.valdario.dozi.Audioplayer_1589485834_f9cd718877.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.valdario.dozi.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.valdario.dozi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.valdario.dozi.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.valdario.dozi.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.valdario.dozi.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.valdario.dozi.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valdario.dozi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.valdario.dozi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valdario.dozi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_NAME = "com.valdario.dozi.Audioplayer_1589485834_f9cd718877.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy() reads it on the main thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance: an EXPAND or SAVE request works on
     * whatever the last LOAD or EXPAND left here, or on what setCurrentPlaylist() stored.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1589485834_f9cd718877_PlaylistManager() {
        super("Audioplayer_1589485834_f9cd718877_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589485834_f9cd718877_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);       // zero means don't check for playlist age and force loading

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the loader doing the save (see savePlaylist()), so
        // it is not marked cancelled and the save is left to finish.
        if (status != LoadStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, on the main thread, because IntentService queues intents: a cancel passed
        // only to onHandleIntent() would wait until the running load or expand had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;       // set a flag to signal thread to cancel
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued as well; onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra, the age limit is one day; createLoadIntent() always sends 0,
                // which skips the age check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading because a cancel can arrive on the main thread while
                    // the load runs, and any of these three signals counts.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // broadcast that playlist wasn't loaded
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        bcIntent.putExtra(EXTRA_STATUS, status.name());
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcIntent);
                    } else {
                        // broadcast that playlist was loaded
                        if (playlist != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast so receivers calling getCurrentPlaylist()
                            // already see the new playlist.
                            currentPlaylist = playlist;

                            bcIntent.putExtra(EXTRA_FILENAME, filename);
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(LoadStatus.EXPANDING);

                Playlist originalPlaylist = currentPlaylist;

                // Expanding needs a prior load or setCurrentPlaylist(); otherwise it is reported
                // as ERROR_EXPANDING.
                if (originalPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Captured up front so every error broadcast below can name the playlist.
                    String originalPlaylistId = originalPlaylist.id;

                    // Each of the four IDs must name a string-array resource; 0, the default when
                    // the extra is missing, does not name any resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    if (!"".equals(filename)) {
                        // A null filename also reaches this line; savePlaylist() then rejects it
                        // and reports ERROR_SAVING.
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);     // only look for a flag if a filename was given
                    }

                    Playlist playlist = null;

                    // Returns early: the status and error broadcast are set here, so the checks
                    // further down are skipped.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        playlist = null;
                        return;
                    } else {
                        if (originalPlaylist == null) {
                            playlist = null;
                        } else {
                            Resources resources = getResources();

                            if (resources == null) {
                                playlist = null;
                            } else {
                                // Stored in the field so onStartCommand() and onDestroy() can
                                // cancel it while expand() runs.
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                                if (expander == null) {
                                    playlist = null;
                                } else {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descResId);
                                    String[] trackTypes = resources.getStringArray(typesResId);

                                    // Copied from the original so the expanded playlist keeps the
                                    // original's guid, category, description and cover image.
                                    expander.guid = originalPlaylist.guid;
                                    expander.category = originalPlaylist.category;
                                    expander.description = originalPlaylist.description;
                                    expander.coverImage = originalPlaylist.coverImage;

                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist == null) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        setStatus(LoadStatus.EXPANDED);

                        // AudioService is told before receivers of the broadcast are.
                        AudioService.onPlaylistExpanded(playlist);

                        // broadcast that playlist was expanded
                        if (playlist != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcIntent);
                        }

                        // Saves to the filename from this same EXPAND intent.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);

                // A null current playlist makes savePlaylist() report ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel request is intercepted separately in onStartCommand() so it arrives in parallel and not queued
            }
        }
    }


    /**
	 * Loads the specified local file and creates a playlist for it. This method runs on a separate thread and not the main thread
	 * (see onHandleIntent()).
	 * 
	 * @param filename		Name of an internal file containing playlist audio info
     * @param maxAgeMillisecs   The maximum allowed age in milliseconds of the playlist; if it is older than the allowed age, the playlist
     *                          will not be loaded. A value of zero indicates that no age check should be performed.
	 * @return				The loaded playlist or null, if no playlist could be loaded.
	 */ 
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Kept in the field so a cancel on the main thread can mark it while load() runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	    	try {
	            // Taken before load() so the age is measured from when the request started.
	            long loadTimeMillisecs = System.currentTimeMillis();
	            loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
	                if (maxAgeMillisecs > 0L) {
                        // if a maximum age was specified, compare the playlist timestamp to
                        // the current time to see if the playlist is too old; if it is, don't
                        // return the playlist but mark it as stale

                        long timeDiff = loadTimeMillisecs - loader.timestamp;
                        if (timeDiff < 0L || timeDiff > maxAgeMillisecs) {
                            setStatus(LoadStatus.STALE);
                            return playlist;
                        }
                    }

                    playlist = loader.createPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
				} else if (loader.isFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

    /**
     *  Saves the in-memory playlist to local file storage in this app.
     * @param playlist  The playlist to save.
     * @param filename  Name of file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Every path that does not reach the success line, including a null or empty filename,
        // ends in ERROR_SAVING and an error broadcast.
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);

            // Replaces any loader left from a load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(LoadStatus.SAVED);
                    success = true;
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     *   Sets the current processing status and persists it.
     * @param newStatus
     */
    private void setStatus(LoadStatus newStatus) {
        // Persisted so readStatus() works from other components without this service instance.
        // commit() writes synchronously, so the value is stored before the worker thread goes on.
        status = newStatus;
        writeStatus(STATUS_KEY, newStatus);
    }

    /*
            Notifies listeners that the playlist was saved.
         */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /*
    Writes a key/value pair to shared preferences.
 */
    private void writeStatus(String key, LoadStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /*
        Reads the persisted status from shared preferences.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            // valueOf() throws IllegalArgumentException for a stored name that is no longer a
            // LoadStatus constant, so renaming constants affects values already stored.
            status = LoadStatus.valueOf(preferences.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /*
        Notifies the UI about an error during loading/expanding/saving of the playlist.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Matches the start of the ACTION_ constants above. The EXTRA_ constants use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.valdario.dozi.Audioplayer_1589485834_f9cd718877.PlaylistManager.";
    }

    /*
        Returns the playlist that is currently being worked with by the PlaylistManager.
        This playlist is the input to and resulting output from loading, expanding and
        saving. If no such playlist exists yet, null is returned.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so a LOADING or EXPANDING value stays until the next
     * setStatus(), even with no service running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }
}
