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
 * This service performs playlist loading and saving (and expanding) in
 * the background (i.e. off the main thread). It stores the currently loaded
 * or expanded playlist in the {@link #currentPlaylist} static member.
 */
public class Audioplayer_1589485834_e3766c211c_PlaylistManager extends IntentService {


    /**
     * The name of the worker thread of this service.
     */
    private static final String THREAD_NAME = "Audioplayer_1589485834_e3766c211c_PlaylistManager";


    /**
     * The prefix for all actions sent/received to/from this service.
     */
    private static final String actionPrefix = "com.valdario.dozi.Audioplayer_1589485834_e3766c211c.PlaylistManager.";
    /**
     * The action to start the service for loading a playlist.
     */
    private static final String actionLoad = "com.valdario.dozi.Audioplayer_1589485834_e3766c211c.PlaylistManager.action.LOAD";
    /**
     * The action to start the service for saving a playlist.
     */
    private static final String actionSave = "com.valdario.dozi.Audioplayer_1589485834_e3766c211c.PlaylistManager.action.SAVE";
    /**
     * The action to start the service for expanding a playlist.
     */
    private static final String actionExpand = "com.valdario.dozi.Audioplayer_1589485834_e3766c211c.PlaylistManager.action.EXPAND";
    /**
     * The action to cancel the playlist loader (started with one of the actions {@link #actionLoad}, {@link #actionSave} or {@link #actionExpand}).
     */
    private static final String actionCancel = "com.valdario.dozi.Audioplayer_1589485834_e3766c211c.PlaylistManager.action.CANCEL";

    /**
     * Keys for retrieving data from broadcast Intents.
     */
    private static final String extraFilename = "com.valdario.dozi.PlaylistManager.extra.FILENAME";
    private static final String extraFilesResId = "com.valdario.dozi.PlaylistManager.extra.FILES_RES_ID";
    private static final String extraTitlesResId = "com.valdario.dozi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extraDescriptionsResId = "com.valdario.dozi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypesResId = "com.valdario.dozi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extraSaveAfterExpanding = "com.valdario.dozi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String extraPlaylistId = "com.valdario.dozi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extraMaxAgeMilliSecs = "com.valdario.dozi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extraLoadStatus = "com.valdario.dozi.PlaylistManager.extra.STATUS";


    /**
     * The status representing the outcome of the most recent save/load etc.
     * request.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;


    /**
     * The loader used for loading or saving a playlist.
     */
    private volatile Playlist.PlaylistLoader loader;


    /**
     * A resource expander which expands a loaded playlist
     * (i.e. adding track titles etc. from the application's resources).
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * A flag determining whether the loading & expanding process had
     * been cancelled or not.
     */
    private volatile boolean cancelled;

	
    // The playlist that has been loaded or expanded:
    private static Playlist currentPlaylist;


    // A LocalBroadcastManager instance used for sending Intent broadcasts app-internally.
    private LocalBroadcastManager broadcastManager;


    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(actionLoad, null, context, Audioplayer_1589485834_e3766c211c_PlaylistManager.class);
        intent.putExtra(extraFilename, filename);
        // A max age of 0 turns the age check in loadPlaylist off. Without this extra,
        // onHandleIntent falls back to one day (86,400,000 ms) and an older saved playlist is
        // reported as STALE.
        intent.putExtra(extraMaxAgeMilliSecs, 0L);
        return intent;
    }


    public Audioplayer_1589485834_e3766c211c_PlaylistManager() {
        super(THREAD_NAME);
    }


    @Override
    public void onCreate() {
        // The broadcast manager is set up before any intent is handled on the worker thread.
        super.onCreate();
        // Initialise a LocalBroadcastManager instance for
        // sending Intent broadcasts:
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Cancels loading/expanding of a playlist,
     * unless the current status is SAVING or the process is neither running nor pending.
     */
    @Override
    public void onDestroy() {

        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if (status != LoadStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            String[] files, titles, descriptions, trackTypes;


            if (actionLoad.equals(action)) {

                // Current status = LOADING (set here):
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(extraFilename);
                final long maxAgeMillisecs = intent.getLongExtra(extraMaxAgeMilliSecs, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    // No filename was given:
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist from the given file:
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading returns, so a cancel that arrives during the load is
                // reported as CANCELLED_LOADING instead of as a result. The loader checked here is
                // the one loadPlaylist just created.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // If loading & expanding has been cancelled, set status to CANCELLED_LOADING:
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status sent here is the reason set by loadPlaylist: NOT_FOUND, STALE or
                // ERROR_LOADING.
                if (playlist == null) {
                    // If the playlist could not be loaded, broadcast PLAYLIST_NOT_LOADED:
                    final Intent broadcastPlaylistNotLoaded = new Intent();
                    broadcastPlaylistNotLoaded.setAction("com.valdario.dozi.Audioplayer_1589485834_e3766c211c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastPlaylistNotLoaded.putExtra(extraLoadStatus, status.name());
                    broadcastPlaylistNotLoaded.putExtra(extraFilename, filename);
                    broadcastManager.sendBroadcast(broadcastPlaylistNotLoaded);
                    return;
                }

                // The playlist has been loaded from the saved file.
                // Broadcast PLAYLIST_LOADED:
                broadcastPlaylistLoaded(filename, playlist);


            } else if (actionExpand.equals(action)) {

                // Current status = EXPANDING (set here):
                setStatus(LoadStatus.EXPANDING);

                String loadedPlaylistId = null;
				
				// The static field is read once into a local variable, so the whole expansion
				// works on one playlist even if setCurrentPlaylist replaces it meanwhile.
				final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    loadedPlaylistId = loadedPlaylist.id;

                    // A missing extra yields 0, which is not a valid resource id; getStringArray
                    // then throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(extraFilesResId, 0);
                    final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                    final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                    final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);

                    final String filename = intent.getStringExtra(extraFilename);
                    // A null filename passes this test, but savePlaylist rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extraSaveAfterExpanding, false);


                    Playlist expandedPlaylist = null;

                    // The flag is volatile because onStartCommand sets it on the main thread while
                    // this runs on the worker thread.
                    if (cancelled) {
                        // If loading & expanding has been cancelled, set status to CANCELLED_EXPANDING:
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        // Otherwise, expand the playlist (i.e. add resources to it):
                        if (loadedPlaylist != null) {
                            // The playlist is now ready to be expanded:
                            Resources res = getResources();
                            if (res != null) {
                                // Instantiate the playlist expander …
                                expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                                if (expander != null) {
                                    // … and use it to expand loadedPlaylist:
                                    files = res.getStringArray(filesResId);
                                    titles = res.getStringArray(titlesResId);
                                    descriptions = res.getStringArray(descriptionsResId);
                                    trackTypes = res.getStringArray(trackTypesResId);

                                    // The sources are copied from the loaded playlist so the
                                    // expanded playlist keeps them.
                                    expander.filesSource = loadedPlaylist.filesSource;
                                    expander.titlesSource = loadedPlaylist.titlesSource;
                                    expander.descriptionsSource = loadedPlaylist.descriptionsSource;
                                    expander.trackTypesSource = loadedPlaylist.trackTypesSource;

                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // The expander may be cancelled from onStartCommand or onDestroy while expand
                    // runs, so the result is checked only after it returns.
                    if (expander != null && expander.isCancelled()) {
                        // If loading & expanding has been cancelled, set status to CANCELLED_EXPANDING:
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                        return;
                    }

                    // Order matters: status, then AudioService, then the broadcast, which also
                    // replaces currentPlaylist. Only after that does the save begin and move the
                    // status to SAVING.
                    if (expandedPlaylist != null) {
                        // Set current status to EXPANDED:
                        setStatus(LoadStatus.EXPANDED);

                        // Pass the newly expanded playlist on to AudioService:
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast PLAYLIST_EXPANDED:
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            // Save the expanded playlist if that was requested.
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        // Set current status to ERROR_EXPANDING:
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }

                } else {
                    // Set current status to ERROR_EXPANDING:
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }


            } else if (actionSave.equals(action)) {

                // Set current status to SAVING:
                setStatus(LoadStatus.SAVING);

                // A null current playlist makes savePlaylist report ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(extraFilename);

                savePlaylist(playlist, filename);


            } else if (actionCancel.equals(action)) {

                // This is handled in onStartCommand(Intent, int, int).

            }
        }
    }


    /**
     * Detects the {@link #actionCancel} action and sets {@link #cancelled}
     * to {@code true}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // A CANCEL is acted on here, on the main thread, because onHandleIntent handles one
            // intent at a time on the worker thread; a CANCEL queued there would run only after
            // the current load or expand had finished.
            if (actionCancel.equals(action)) {
                // Set cancelled to true:
                cancelled = true;
                // Mark the loader as cancelled:
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                // Also cancel the expander:
                if (expander != null)
                    expander.cancel();
                // Stop this service:
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, but its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * @return true if a playlist is currently being expanded, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // The status is read from preferences rather than the instance field, so callers need no
        // service instance and get the last stored value even after the service has stopped.
        return (readStatus(context) == LoadStatus.EXPANDING);
    }

    /**
     *@return true if a playlist is currently being loaded or expanded, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }


    /**
     * @return true if a playlist is currently being saved or expanded, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }


    /**
     * @return status of the most recent "background" load/save/expand process
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        // This preferences file name must match the one in putPreference.
        SharedPreferences prefs = context.getSharedPreferences("com.valdario.dozi.Audioplayer_1589485834_e3766c211c.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            String statusName = LoadStatus.UNKNOWN.name();
            // When no status was ever stored, UNKNOWN is returned.
            if (prefs.contains("STATUS"))
                statusName = prefs.getString("STATUS", statusName);
            // valueOf throws IllegalArgumentException if the stored name is no longer a LoadStatus
            // constant.
            status = LoadStatus.valueOf(statusName);
        }
        return status;
    }


    /**
     * @return the prefix used for all Intent actions
     */
    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Sets the {@link #currentPlaylist}.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The playlist is kept in a static field because the service stops itself once its queue
        // is empty. A later instance handling EXPAND or SAVE still finds what an earlier LOAD
        // stored.
        currentPlaylist = playlist;
    }


    /**
     * @return the playlist that has been loaded or expanded in this service
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Loads and then returns the requested {@link Playlist}
     * if the loading process was not cancelled and the playlist
     * is not older than {@code maxAgeMillisecs} or
     * if {@code maxAgeMillisecs <= 0}.
     *
     * @param filename the playlist filename
     * @param maxAgeMillisecs the maximum age (in milliseconds)
     *           of cached playlists. For this to be taken into account,
     *           a positive value has to be provided
     *
     * @return the loaded playlist or {@code null} if the requested
     *           playlist could not be loaded or is too old
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {

        // The field is replaced so that onStartCommand and onDestroy cancel this loader, not an
        // earlier one.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;


        Playlist playlist = null;


        try {

            // Try to load and parse the playlist:

            long now = System.currentTimeMillis();

            // The current time is read before loading, so the time spent loading is not counted in
            // the age.
            loader.load(this, filename);

            if (loader.isFailed())
                setStatus(LoadStatus.ERROR_LOADING);

            // On cancellation the status stays LOADING here; onHandleIntent then sets
            // CANCELLED_LOADING.
            if (loader.isFailed() || loader.isCancelled())
                return null;

            // Example: with a limit of 86,400,000 ms and a file timestamp 100,000,000 ms before
            // now, the age exceeds the limit and the playlist is STALE. A negative age means the
            // timestamp lies after now.
            if (maxAgeMillisecs > 0) {
                // A positive maxAgeMillisecs limits the age of the playlist:
                long age = now - loader.timestamp;
                // A negative age or one greater than maxAgeMillisecs
                // is considered as a load failure:
                if (age < 0 || age > maxAgeMillisecs) {
                    setStatus(LoadStatus.STALE);
                    return null;
                }
            }

            playlist = loader.createPlaylist(this);
            // FRESH is set only after createPlaylist has returned without an exception.
            setStatus(LoadStatus.FRESH);

            // Pass the newly loaded playlist on to AudioService:
            AudioService.onPlaylistLoaded(playlist);


        } catch (FileNotFoundException e) {
            // The saved playlist file could not be found.
            setStatus(LoadStatus.NOT_FOUND);

        } catch (IOException e) {
            // Reached for any IOException other than FileNotFoundException. That subclass must be
            // caught first, otherwise its catch would be unreachable and not compile.
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
	
		// Null on every failure or cancel path; the status tells which one.
		return playlist;
    }


    /**
     * Saves the given playlist into the given file and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(LoadStatus.SAVING);

            // Use the loaded playlist to instantiate a new loader
            // which we then use to save the playlist:
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {

                loader.save(this, filename);

                // Set current status to SAVED:
                setStatus(LoadStatus.SAVED);

                // Broadcast PLAYLIST_SAVED:
                broadcastPlaylistSaved(filename);

                // Returning here skips the ERROR_SAVING status below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Set current status to ERROR_SAVING:
        setStatus(LoadStatus.ERROR_SAVING);
        // The filename extra is left out of the broadcast when filename is null.
        broadcastError(filename, null);
    }


    /**
     * Stores the new status in preferences and sets {@link #status} to the new value.
     */
    private void setStatus(LoadStatus newStatus) {
        // The field is set first and the preference is written with commit, which writes
        // synchronously. readStatus therefore sees the new value once setStatus returns.
        status = newStatus;
        putPreference("STATUS", newStatus);
    }


    /**
     * Broadcasts a PLAYLIST_LOADED Intent into the package.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {

        if (playlist != null) {

            final Intent broadcastPlaylistLoaded = new Intent();
            broadcastPlaylistLoaded.setAction("com.valdario.dozi.Audioplayer_1589485834_e3766c211c.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

            // Make the newly created playlist accessible from here:
            currentPlaylist = playlist;

            broadcastPlaylistLoaded.putExtra(extraFilename, filename);
            broadcastPlaylistLoaded.putExtra(extraPlaylistId, playlist.id);

            // Sent only after currentPlaylist is updated, so a receiver calling getCurrentPlaylist
            // gets this playlist.
            broadcastManager.sendBroadcast(broadcastPlaylistLoaded);
        }
    }


    /**
     * Broadcasts a PLAYLIST_SAVED Intent into the package.
     */
    private void broadcastPlaylistSaved(String filename) {

        final Intent broadcastPlaylistSaved = new Intent();
        broadcastPlaylistSaved.setAction("com.valdario.dozi.Audioplayer_1589485834_e3766c211c.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastPlaylistSaved.putExtra(extraFilename, filename);
        broadcastManager.sendBroadcast(broadcastPlaylistSaved);
    }


    /**
     * Broadcasts a PLAYLIST_EXPANDED Intent into the package.
     */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {

        if (expandedPlaylist != null) {

            final Intent broadcastPlaylistExpanded = new Intent();
            broadcastPlaylistExpanded.setAction("com.valdario.dozi.Audioplayer_1589485834_e3766c211c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

            // Replace currentPlaylist with the newly expanded one:
            currentPlaylist = expandedPlaylist;

            broadcastPlaylistExpanded.putExtra(extraPlaylistId, expandedPlaylist.id);

            // Sent after currentPlaylist is replaced, so receivers see the expanded playlist.
            broadcastManager.sendBroadcast(broadcastPlaylistExpanded);
        }
    }


    /**
     * Broadcasts an ERROR Intent into the package.
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent broadcastError = new Intent();
        broadcastError.setAction("com.valdario.dozi.Audioplayer_1589485834_e3766c211c.PlaylistManager.broadcast.ERROR");
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, telling receivers which step failed or was
        // cancelled.
        broadcastError.putExtra(extraLoadStatus, status.name());
        if (filename != null)
            broadcastError.putExtra(extraFilename, filename);
        if (playlistId != null)
            broadcastError.putExtra(extraPlaylistId, playlistId);
        broadcastManager.sendBroadcast(broadcastError);
    }


    /**
     * Stores the name of the given {@code value} as the string
     * preference of the given key.
     */
    private void putPreference(String key, LoadStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.valdario.dozi.Audioplayer_1589485834_e3766c211c.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }


}
