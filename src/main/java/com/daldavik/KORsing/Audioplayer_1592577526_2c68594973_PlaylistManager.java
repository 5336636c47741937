/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome to local broadcast receivers. Every step records a PlaylistStatus through setStatus,
 * which keeps it in a field and also commits it to private SharedPreferences, so the static isX
 * helpers can read it without a service instance. The loaded or expanded playlist lives in the
 * static currentPlaylist, which expand and save read, so a load or setCurrentPlaylist must come
 * first. Cancel intents are acted on in onStartCommand on the main thread, setting flags that the
 * worker checks between steps.
 */
package com.daldavik.KORsing;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592577526_2c68594973_PlaylistManager extends IntentService
{
	/**
	 * Only the action and broadcast names use this prefix; the extras below use their own shorter
	 * prefix.
	 */
	private static final String	PREFIX							= "com.daldavik.KORsing.Audioplayer_1592577526_2c68594973.PlaylistManager.";

	static final String			ACTION_LOAD						= PREFIX+"action.LOAD";
	static final String			ACTION_EXPAND					= PREFIX+"action.EXPAND";
	static final String			ACTION_SAVE						= PREFIX+"action.SAVE";
	static final String			ACTION_CANCEL					= PREFIX+"action.CANCEL";

	static final String			BROADCAST_ERROR					= PREFIX+"broadcast.ERROR";
	static final String			BROADCAST_PLAYLIST_LOADED		= PREFIX+"broadcast.PLAYLIST_LOADED";
	static final String			BROADCAST_PLAYLIST_NOT_LOADED	= PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	static final String			BROADCAST_PLAYLIST_EXPANDED		= PREFIX+"broadcast.PLAYLIST_EXPANDED";
	static final String			BROADCAST_PLAYLIST_SAVED		= PREFIX+"broadcast.PLAYLIST_SAVED";

	static final String			EXTRA_FILENAME					= "com.daldavik.KORsing.PlaylistManager.extra.FILENAME";
	static final String			EXTRA_PLAYLIST_ID				= "com.daldavik.KORsing.PlaylistManager.extra.PLAYLIST_ID";
	static final String			EXTRA_MAX_AGE_MILLISECS			= "com.daldavik.KORsing.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String			EXTRA_FILES_RES_ID				= "com.daldavik.KORsing.PlaylistManager.extra.FILES_RES_ID";
	static final String			EXTRA_TITLES_RES_ID				= "com.daldavik.KORsing.PlaylistManager.extra.TITLES_RES_ID";
	static final String			EXTRA_DESCRIPTIONS_RES_ID		= "com.daldavik.KORsing.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String			EXTRA_TRACK_TYPES_RES_ID		= "com.daldavik.KORsing.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String			EXTRA_SAVE_AFTER_EXPANDING		= "com.daldavik.KORsing.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String			EXTRA_STATUS					= "com.daldavik.KORsing.PlaylistManager.extra.STATUS";

	private android.support.v4.content.LocalBroadcastManager	broadcastManager;
	/**
	 * Set only by a cancel intent on the main thread and read by the worker thread, hence
	 * volatile; nothing in this class resets it to false.
	 */
	private volatile boolean					cancelled;
	/**
	 * Replaced by each expand and each load or save, so onDestroy and a cancel reach whichever
	 * handler or expander was created most recently.
	 */
	private volatile Playlist.PlaylistExpander						expander;
	private volatile Playlist.PlaylistFileHandler					loader;
	private volatile PlaylistStatus				status						= PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives the service instance, which stops itself whenever its queue
	 * empties.
	 */
	private static Playlist						currentPlaylist;

	static final String			STATUS_KEY						= "STATUS";
	
	public Audioplayer_1592577526_2c68594973_PlaylistManager()
	{
		super("Audioplayer_1592577526_2c68594973_PlaylistManager");
	}

	/**
	 * A max age of 0 tells loadPlaylist to skip the age check. An ACTION_LOAD intent built without
	 * this extra instead gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592577526_2c68594973_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns a playlist only when the file opens, is not empty or cancelled, and is fresh enough.
	 * Example: maxAgeMs 86400000 and a file stamped two hours ago gives age 7200000, so it is
	 * read. A stamp in the future gives a negative age and STALE. On cancellation the status is
	 * left as LOADING and the caller detects it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFileHandler();
		
		if(loader != null)
		{
			try
			{
				long currentTime = System.currentTimeMillis();
				
				loader.open(this, filename);

				if(! loader.isCancelled() && ! loader.isEmpty())
				{
					long age = currentTime - loader.timestamp;
					
					if (maxAgeMs <= 0L || ((age >= 0L) && (age <= maxAgeMs)))
					{
						playlist = loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// The audio service receives the playlist before the loaded broadcast is
						// sent.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (! loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING); // An empty file
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the name that persistStatus wrote and maps it back to the enum. A missing key yields
	 * UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.daldavik.KORsing.Audioplayer_1592577526_2c68594973.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS_KEY))
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));	
		
		return result;
	}

	public static String getPackagePrefix()
	{
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty argument fails at once with ERROR_SAVING and an error broadcast. On success
	 * the SAVED broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistFileHandler(playlist);
		
		if(loader != null)
		{
			try
			{
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(filename);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
	  		}
		}
	}

	/**
	 * The commit is synchronous, so the persisted status is in place by the time this returns and
	 * before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		persistStatus(STATUS_KEY, status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
    	
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
		intent.putExtra(EXTRA_FILENAME, filename);
	
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus statusToPersist)
	{
		SharedPreferences prefs = this.getSharedPreferences("com.daldavik.KORsing.Audioplayer_1592577526_2c68594973.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, statusToPersist.name());
				
				prefsEditor.commit();
			}
		}	
	}

	/**
	 * The status extra comes from the field, so callers call setStatus before this, as every
	 * caller here does.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so any component with a context can
	 * ask while the service runs or after it stops.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus tempStatus = readStatus(contextWrapper);
		
		return (tempStatus == PlaylistStatus.LOADING || tempStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus tempStatus = readStatus(contextWrapper);
		
		return (tempStatus == PlaylistStatus.SAVING || tempStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is left to finish. Only a load or expansion in progress is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistFileHandler.State.CANCELLED;
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day when the extra is absent. A value of 0 or less turns the age check off.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}

				Playlist tempPlaylist = loadPlaylist(filename, maxAgeMs);
				
				// Any of the three cancel signals ends the load with CANCELLED_LOADING, even if a
				// playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				if (tempPlaylist != null)
				{
					if (tempPlaylist != null)
					{
						Intent notificationIntent = new Intent();
						
						notificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	
				        // The shared playlist is replaced only after a successful load.
				        currentPlaylist = tempPlaylist;
						notificationIntent.putExtra(EXTRA_FILENAME, filename);
						notificationIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);

						broadcastManager.sendBroadcast(notificationIntent);
					}
					
					return;
				}

				// Playlist could not be loaded
				Intent broadcastIntent = new Intent();
		    	
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Status here is STALE, NOT_FOUND or ERROR_LOADING, which an empty file also gets.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				String playlistId, filename;
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;

				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
				
				playlistId = playlist.id;
				
				// The four resource IDs name string arrays that the caller must supply. They are
				// read only when a current playlist exists.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saving needs the flag and a non-empty filename. A missing filename still passes
				// here, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					saveAfterExpanding = true;

				// Expand playlist
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);

					return;
				}
				else if (playlist != null)
				{
					Resources res = getResources();
					
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
				    		// Copy the playlist's properties to the expander
				            expander.subtitle = playlist.subtitle;
				            expander.author = playlist.author;
				            expander.description = playlist.description;
				            expander.imageName = playlist.imageName;
				            
				            // The arrays go to addTracks in the order files, titles, descriptions,
				            // track types.
				            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// This catches a cancel that reached the expander while it was adding tracks.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

					return;
				}

				if (expandedPlaylist != null)
				{
					// The audio service is told first. Then currentPlaylist is replaced and the
					// expanded broadcast goes out with the new playlist's id.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null)
					{
						Intent notificationIntent = new Intent();

						notificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = expandedPlaylist;

						notificationIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcastManager.sendBroadcast(notificationIntent);
					}

					// An optional save comes after the broadcast, so the status then moves from
					// EXPANDED through SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);

					return;
				}

				// Expansion failed: Broadcast an error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				// The worker checks this flag after a load and before an expansion. The handler
				// and expander states cover work already under way.
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistFileHandler.State.CANCELLED;
				
				if (expander != null)
					expander.cancel();
		
				// Stopping leads to onDestroy, which repeats the cancellation for anything still
				// running or pending.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
