/*
 * Handles load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by each intent's action. A load reads a file through Playlist.PlaylistLoader,
 * rejects it when older than the allowed age, and publishes the result in the static
 * sharedPlaylist. An expand builds a new playlist around the shared one from four string-array
 * resources and can then save it; a save writes the shared playlist to a file. Each status change
 * is kept both in a volatile field and in preferences named by PREFIX, which the static helpers
 * read back. Cancel intents are caught in onStartCommand on the main thread, which sets flags the
 * worker checks after loading or around expanding.
 */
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
 * IntentService that loads, expands and saves the shared Playlist and reports
 * the outcome through local broadcasts. The current status is also kept in
 * shared preferences so that other components can query it.
 */
public class Audioplayer_1589485834_409167be65_PlaylistManager extends IntentService 
{
	/**
	 * Names the SharedPreferences file that holds the status and prefixes every action and
	 * broadcast name; extra keys use EXTRA_PREFIX instead.
	 */
	private final static String PREFIX = "com.valdario.dozi.Audioplayer_1589485834_409167be65.PlaylistManager";
	private final static String EXTRA_PREFIX = "com.valdario.dozi.PlaylistManager.extra.";
	
	//PREFERENCE CONSTANTS
	private final static String STATUS = "STATUS";
	
	// Actions
	private final static String ACTION_LOAD = PREFIX + ".action.LOAD";
	private final static String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private final static String ACTION_SAVE = PREFIX + ".action.SAVE";
	/**
	 * Acted on in onStartCommand before the intent is queued; onHandleIntent does nothing with it.
	 */
	private final static String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	
	// Broadcasts
	private final static String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load returns no playlist without being cancelled; it carries the status name, so
	 * receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
	
	// Status Codes 
	private final static String STATUS_KEY = EXTRA_PREFIX + "STATUS";
	
	private final static String FILENAME_KEY = EXTRA_PREFIX + "FILENAME";
	private final static String PLAYLIST_ID_KEY = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * A value of zero or less turns the age check off; when the extra is absent, a load allows one
	 * day.
	 */
	private final static String MAX_AGE_MILLISECS_KEY = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	// These relate to processing Expanding of Playlist
	private final static String FILES_RES_ID_KEY = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String TITLES_RES_ID_KEY = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String DESCRIPTIONS_RES_ID_KEY = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String TRACK_TYPES_RES_ID_KEY = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	private final static String SAVE_AFTER_EXPANDING_KEY = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance; replaced by each successful load or expand
	 * and read by expand and save.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Set only by onStartCommand and never cleared, so once a cancel arrives, every later load or
	 * expand handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so that onStartCommand and onDestroy can cancel whichever loader or expander
	 * is in progress; each load and each save replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1589485834_409167be65_PlaylistManager() {
		super(Audioplayer_1589485834_409167be65_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent i = new Intent(Audioplayer_1589485834_409167be65_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1589485834_409167be65_PlaylistManager.class);
		
		i.putExtra(Audioplayer_1589485834_409167be65_PlaylistManager.FILENAME_KEY, filename);
		i.putExtra(Audioplayer_1589485834_409167be65_PlaylistManager.MAX_AGE_MILLISECS_KEY, 0L);
		return i;
	}
	
	/**
	 * Returns null on cancel, failure, stale data, a missing file or an I/O error, having set the
	 * matching status, except on cancel, where the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the start of the request: with a max age of 86,400,000 ms,
				// an age of 90,000,000 ms is STALE, and so is any negative age from a future
				// timestamp.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed()) setStatus(LoadStatus.ERROR_LOADING);
				// A cancelled load leaves the status at LOADING here.
				if (loader.isCancelled() || loader.isFailed()) return playlist;
				final long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(LoadStatus.STALE);
					return playlist;
				}
				playlist = loader.createPlaylist(this);
				setStatus(LoadStatus.FRESH);

				// AudioService hears of the playlist before onHandleIntent publishes it to
				// sharedPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}			
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status so that any component holding a ContextWrapper can query it;
	 * UNKNOWN when nothing is stored yet, and valueOf throws if the stored name is no LoadStatus
	 * constant.
	 */
	static LoadStatus readStatus(final ContextWrapper wrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) 
				status = LoadStatus.valueOf(prefs.getString(STATUS, LoadStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX + ".";
	}
	
	/**
	 * Lets other code seed the playlist that expand and save work on.
	 */
	static void setSharedPlaylist(final Playlist sharedPlaylist) {
		Audioplayer_1589485834_409167be65_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast, as does an IOException; only a completed save reaches SAVED.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the save starts, so onDestroy leaves this loader running.
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null); 
	}
	
	/**
	 * Every status change here goes through this method, keeping the field and the stored value in
	 * step.
	 */
	private void setStatus(final LoadStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent i = new Intent();
		i.setAction(Audioplayer_1589485834_409167be65_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra(Audioplayer_1589485834_409167be65_PlaylistManager.FILENAME_KEY, filename);

		broadcastManager.sendBroadcast(i);
	}
	private void saveStatus(final String key, final LoadStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				
				// commit writes synchronously on the worker thread, so the stored status is
				// updated before the broadcast that follows it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the status first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(Audioplayer_1589485834_409167be65_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra(Audioplayer_1589485834_409167be65_PlaylistManager.STATUS_KEY, this.status.name());
		if (filename != null)
			i.putExtra(Audioplayer_1589485834_409167be65_PlaylistManager.FILENAME_KEY, filename);
		if (playlistId != null)
			i.putExtra(Audioplayer_1589485834_409167be65_PlaylistManager.PLAYLIST_ID_KEY, playlistId);
		
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper sharedPrefsWrapper) {
		return readStatus(sharedPrefsWrapper) == LoadStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final LoadStatus status = readStatus(wrapper);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final LoadStatus status = readStatus(wrapper);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since onHandleIntent only runs after onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		if (this.status != LoadStatus.SAVING) {
			// a running save is left to finish
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status.
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				
				final String playlistFilename = intent.getStringExtra(FILENAME_KEY);
				// The one-day default applies only to intents not built by createLoadIntent, which
				// always sets 0.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_KEY, DateUtils.DAY_IN_MILLIS);
				
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					final Playlist pl = loadPlaylist(playlistFilename, maxAgeMillis);
					// Cancellation is checked after loading and outranks a loaded playlist, which
					// then never reaches sharedPlaylist.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null); 
						return;
					}
					if (pl != null) {
						if (pl != null) {
							final Intent i = new Intent();
							i.setAction(Audioplayer_1589485834_409167be65_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Published before the broadcast so receivers can read it through
							// getSharedPlaylist.
							sharedPlaylist = pl;
							i.putExtra(Audioplayer_1589485834_409167be65_PlaylistManager.FILENAME_KEY, playlistFilename);
							i.putExtra(Audioplayer_1589485834_409167be65_PlaylistManager.PLAYLIST_ID_KEY, pl.id);
							
							broadcastManager.sendBroadcast(i);
						}
						return;
					} else {
						final Intent i = new Intent();
						i.setAction(Audioplayer_1589485834_409167be65_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						i.putExtra(Audioplayer_1589485834_409167be65_PlaylistManager.STATUS_KEY, this.status.name());
						i.putExtra(Audioplayer_1589485834_409167be65_PlaylistManager.FILENAME_KEY, playlistFilename);
						
						broadcastManager.sendBroadcast(i);
					}
				} else {
					// Reached when the filename extra is null or empty.
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null); 
				}	
			} else if (ACTION_EXPAND.equals(action)) {
				// Set first, so isExpanding is true for the whole step, including the early error
				// exits.
				setStatus(LoadStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				final Playlist originalPlaylist = sharedPlaylist;
				// Expansion needs an earlier successful load or setSharedPlaylist.
				if (originalPlaylist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null); 
					return;
				}
				final String playlistId = originalPlaylist.id;
				
				// All four ids must name string-array resources; getStringArray throws
				// Resources.NotFoundException for an unknown id such as the default 0.
				int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
				int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
				int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
				final String filename = intent.getStringExtra(FILENAME_KEY);
				// A null filename with the flag set still asks for a save, and savePlaylist then
				// reports ERROR_SAVING.
				final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The expander takes the original's id and name, and its description,
						// options, settings and extras, so the expanded playlist keeps them.
						this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
						if (this.expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descs = res.getStringArray(descsResId);
							final String[] types = res.getStringArray(typesResId);
	
							this.expander.description = originalPlaylist.description;
							this.expander.options = originalPlaylist.options;
							this.expander.settings = originalPlaylist.settings;
							this.expander.extras = originalPlaylist.extras;
							
							expandedPlaylist = this.expander.expand(files, titles, descs, types).build();
						}
					}
				}
				// A cancel during expand is noticed only after expand returns, and the result is
				// dropped.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(LoadStatus.EXPANDED);
					// Order: AudioService is told, sharedPlaylist is replaced and broadcast, then
					// an optional save moves the status from EXPANDED to SAVING and on to SAVED or
					// ERROR_SAVING.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent i = new Intent();
						i.setAction(Audioplayer_1589485834_409167be65_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						sharedPlaylist = expandedPlaylist;
						i.putExtra(Audioplayer_1589485834_409167be65_PlaylistManager.PLAYLIST_ID_KEY, expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(i);
					}
					if (save)
						this.savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				
				// Saves whatever is shared now; a null playlist ends in ERROR_SAVING.
				final Playlist originalPlaylist = sharedPlaylist;
				
				final String filename = intent.getStringExtra(FILENAME_KEY);
				this.savePlaylist(originalPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				
				// cancelling is handled in onStartCommand
				
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a worker that
		// is still busy; super still queues the intent, which onHandleIntent ignores, and stopSelf
		// leads to onDestroy cancelling again.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
