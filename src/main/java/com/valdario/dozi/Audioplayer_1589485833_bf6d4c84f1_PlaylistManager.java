/*
 * IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. Each action is handled in onHandleIntent, and the result lands in
 * the static sCurrentPlaylist, which load and expand replace and save reads. Progress is kept both
 * in the status field and in private SharedPreferences, so static helpers such as isLoading can
 * query it without a service instance. A CANCEL intent is acted on in onStartCommand on the
 * calling thread, before it is queued, so it can stop a loader or expander the worker is already
 * running.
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

public class Audioplayer_1589485833_bf6d4c84f1_PlaylistManager extends
		IntentService {

	/**
	 * Used for both actions and broadcast names; getActionPrefix hands it to other classes.
	 */
	private static final String ACTION_PREFIX = "com.valdario.dozi.Audioplayer_1589485833_bf6d4c84f1.PlaylistManager.";

	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.valdario.dozi.PlaylistManager.";

	/**
	 * Preferences file whose "STATUS" key holds the persisted LoadStatus name.
	 */
	private static final String PREFS_NAME = "com.valdario.dozi.Audioplayer_1589485833_bf6d4c84f1.PlaylistManager";

	// action
	private static final String ACTION_LOAD 	= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE 	= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND 	= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL 	= ACTION_PREFIX + "action.CANCEL";
	
	// extras
	private static final String EXTRA_FILENAME 				= EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID 			= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING 	= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS 	= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS 				= EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID 			= EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// broadcasts
	private static final String BROADCAST_ERROR 			= ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED 	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED 	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED 	= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Static because an IntentService stops itself once its queue drains, so a later save or
	 * expand may run in a new instance that still needs this playlist.
	 */
	private static Playlist sCurrentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1589485833_bf6d4c84f1_PlaylistManager() {
		super(Audioplayer_1589485833_bf6d4c84f1_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// local broadcast manager setup
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Carries the current status name so receivers can tell which stage failed; the file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// send local broadcast (context internal)
		Intent iBroadcast = new Intent();
		iBroadcast.setAction(BROADCAST_ERROR);
		iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		iBroadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null)
			iBroadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			iBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		this.broadcastManager.sendBroadcast(iBroadcast);
		
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; otherwise valueOf needs the stored string to be an
	 * exact constant name, which holds because setStatus writes name().
	 */
	static LoadStatus getStoredStatus(ContextWrapper context) {
		LoadStatus loadStatus = LoadStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				loadStatus = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
			}
		}
		
		return loadStatus;
	}
	
	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		sCurrentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStoredStatus(context) == LoadStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		LoadStatus ls = getStoredStatus(context);
		if ((ls == LoadStatus.LOADING) || (ls == LoadStatus.EXPANDING)) {
			return true;
		}
		
		return false;
	}

	/**
	 * EXPANDING also counts as saving, just as isLoading counts it as loading.
	 */
	static boolean isSaving(ContextWrapper context) {
		LoadStatus ls = getStoredStatus(context);
		if ((ls == LoadStatus.SAVING) || (ls == LoadStatus.EXPANDING)) {
			return true;
		}

		return false;
	}

	/**
	 * Updates memory and commits to preferences synchronously, so the static getters see the new
	 * value at once.
	 */
	private void setStatus(LoadStatus loadStatus) {
		status = loadStatus;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, LoadStatus loadStatus) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, loadStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved copy is accepted.
	 */
	static Intent loadIntent(Context aContext, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, aContext, Audioplayer_1589485833_bf6d4c84f1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone; the expander is cancelled in any state.
		if (status != LoadStatus.SAVING) {
			if (storage != null) {
				if (storage.isRunning() || storage.isPending()) {
					storage.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent anIntent) {
		if (anIntent != null) {
			Playlist pl = null;
			
			final String action = anIntent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				String fileName = anIntent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long loadMaxAge = anIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); 
				if ((fileName != null) && !"".equals(fileName)) {
					pl = loadPlaylist(fileName, loadMaxAge);
				}
				else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// A cancel seen through the flag, the loader or the expander skips both broadcasts
				// and falls through to CANCELLED_LOADING.
				if (!cancelled && ((storage == null) || !storage.isCancelled()))
					if ((expander == null) || !expander.isCancelled()) {
						if (pl != null) {
						    // send local broadcast (context internal)
							if (pl != null) {
						        Intent iBroadcast = new Intent();
						        iBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						        // The static playlist is set before broadcasting so receivers
						        // calling getCurrentPlaylist get the new one.
						        Audioplayer_1589485833_bf6d4c84f1_PlaylistManager.sCurrentPlaylist = pl;
						        iBroadcast.putExtra(EXTRA_FILENAME, fileName);
						        iBroadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
	
						        this.broadcastManager.sendBroadcast(iBroadcast);
							}
						}
						else {
						    // send local broadcast (context internal)
					        Intent iBroadcast = new Intent();
					        iBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        // The status here is whatever loadPlaylist left, e.g. STALE, NOT_FOUND
					        // or ERROR_LOADING.
					        iBroadcast.putExtra(EXTRA_STATUS, status.name());
					        iBroadcast.putExtra(EXTRA_FILENAME, fileName);
	
					        this.broadcastManager.sendBroadcast(iBroadcast);
						}
						return;
					}
				
				setStatus(LoadStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Read once into a local so the static can be replaced later without affecting
				// this run.
				Playlist currentPlaylist = sCurrentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// All four ids must be supplied: an id of 0 names no array, and getStringArray
					// then throws Resources.NotFoundException.
					int filesResourceId =  anIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId =  anIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId =  anIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId =  anIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName =  anIntent.getStringExtra(EXTRA_FILENAME);
					// A null name passes this test, and savePlaylist then ends with ERROR_SAVING.
					boolean save =  (!"".equals(fileName) && anIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						pl = null;
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						// set up playlist expander
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes its id, name and metadata from the current
							// playlist, so the expanded list keeps them.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.description = currentPlaylist.description;
								expander.subtitle = currentPlaylist.subtitle;
								expander.author = currentPlaylist.author;
								expander.artwork = currentPlaylist.artwork;
								pl = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after expand returns, so a cancel arriving during expansion discards
					// the built playlist.
					if ((expander != null) && expander.isCancelled()) {
						pl = null;
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (pl != null) {
						setStatus(LoadStatus.EXPANDED);
						
						// AudioService is told before receivers get the broadcast.
						AudioService.onPlaylistExpanded(pl);

					    // send local broadcast (context internal)
						if (pl != null) {
					        Intent iBroadcast = new Intent();
					        iBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

					        Audioplayer_1589485833_bf6d4c84f1_PlaylistManager.sCurrentPlaylist = pl;
					        iBroadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
	
					        this.broadcastManager.sendBroadcast(iBroadcast);
						}
						
						// Saving happens after the EXPANDED broadcast; savePlaylist then sets
						// SAVING and finally SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(pl, fileName);
							return;
						}
					}
					else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				
				// Reached only when there was no current playlist, so no id is sent.
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				Playlist currentPlaylist = sCurrentPlaylist;
				String fileName =  anIntent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty name makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}

	@SuppressWarnings("null")
	private void savePlaylist(Playlist pl, String fileName) {
		// Stays true on every path except a save that completes without throwing.
		boolean error = true;
		if (pl != null) {
			if ((fileName != null) && !"".equals(fileName)) {
				setStatus(LoadStatus.SAVING);
				// Kept in the field so onStartCommand can reach it.
				storage = new Playlist.PlaylistLoader(pl);
				if (storage != null) {
					try {
						storage.save(this, fileName);
						error = false;
						setStatus(LoadStatus.SAVED);
						broadcastPlaylistSaved(fileName);
					} catch (IOException ioex) {
						// The exception is only printed, and error stays true.
						ioex.printStackTrace();
					}
				}
			}
		}
		
		if (error) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void broadcastPlaylistSaved(String fileName) {
	    // send local broadcast (context internal)
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra(EXTRA_FILENAME, fileName);

        this.broadcastManager.sendBroadcast(iBroadcast);
		
	}

	private Playlist loadPlaylist(String fileName, long loadMaxAge) {
		Playlist pl = null;
		// Stored in the field before loading so a cancel from onStartCommand can reach this
		// loader.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			// Failure status unless a FileNotFoundException narrows it to NOT_FOUND.
			LoadStatus loadStatus = LoadStatus.ERROR_LOADING;
			try {
				// The clock is read before loading, so load time does not add to the age.
				long currentTime = System.currentTimeMillis();
				storage.load(this, fileName);
				if (!storage.isCancelled() && !storage.isFailed()) {
					long loadAge = currentTime - storage.timestamp;
					// Example: saved two days ago with a one-day max gives an age above the limit,
					// so STALE and null; a timestamp in the future gives a negative age and is
					// stale too.
					if ((loadMaxAge > 0) && ((loadAge < 0) || (loadAge > loadMaxAge))) {
						setStatus(LoadStatus.STALE);
						return pl;
					}

					pl = storage.createPlaylist(this);
			    	setStatus(LoadStatus.FRESH);

			    	AudioService.onPlaylistLoaded(pl);
				}
				// A cancelled but not failed load returns null here without changing the status; a
				// failed load falls through to ERROR_LOADING.
				if (!storage.isFailed())
		    		return pl;
			}
			catch(FileNotFoundException fnf) {
				loadStatus = LoadStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			
			setStatus(loadStatus);
		}
		return pl;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		// The cancel intent is still queued, and it does nothing when it reaches onHandleIntent.
		return super.onStartCommand(intent,flags,startId);
	}
}
