/*
 * Runs playlist work on a background worker, one queued intent at a time. LOAD reads a file into a
 * playlist. EXPAND rebuilds the current playlist with tracks from resource string arrays and can
 * save it afterwards. SAVE writes the current playlist to a file. Each step records its status in
 * private shared preferences under the key STATUS, where readStatus and the is… helpers can query
 * it, and results go out as local broadcasts. CANCEL is acted on in onStartCommand on the main
 * thread, by flagging the running loader or builder.
 */
package net.quatalor.shariah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio609064_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for actions and broadcasts; without its final dot it also names the preferences file.
	 * Extra keys use the different prefix below, so senders must use both.
	 */
	private static final String _PACKAGE = "net.quatalor.shariah.Audio609064.PlaylistManager.";
	// prefix of the intent extras
	private static final String _EXTRA = "net.quatalor.shariah.PlaylistManager.";

	/**
	 * Static, so it outlives each service instance. A successful LOAD or EXPAND sets it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and change these fields on the main
	 * thread while onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	public Audio609064_PlaylistManager() {
		super( "Audio609064_PlaylistManager" );
	}
	
	static Intent createLoadIntent( Context context, String filename ) {
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so any readable file
		// is accepted.
		Intent intent = new Intent( getActionPrefix() + "action.LOAD", null, context, Audio609064_PlaylistManager.class );
		intent.putExtra( _EXTRA + "extra.FILENAME", filename );
		intent.putExtra( _EXTRA + "extra.MAX_AGE_MILLISECS", 0L );
		return intent;
	}
	
	static public String getActionPrefix() {
		return _PACKAGE;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when load was cancelled or
	 * failed; the status tells which. After a cancel the status is left unchanged.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
		// Stored in the field before loading so that a cancel arriving on the main thread can
		// reach it.
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// The time is taken before load. A negative difference, meaning a file modified
				// in the future, also counts as stale.
				final long now = System.currentTimeMillis();
				loader.load( this, filename );
				if ( !loader.isCancelled() && !loader.hasFailed() ) {
					// With maxAgeMillis 86400000, a timestamp 90000000 before now is stale and one
					// 1000 before now is fresh.
					final long modifyDiff = now - loader.timestamp;
					if ( maxAgeMillis > 0 && ( modifyDiff < 0 || modifyDiff > maxAgeMillis ) ) {
						setStatus( PlaylistStatus.STALE );
					} else {
						Playlist playlist = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// AudioService is told before the caller stores currentPlaylist and
						// broadcasts.
						AudioService.onPlaylistLoaded( playlist );
						return playlist;
					}
				} else if ( loader.hasFailed() )
					setStatus( PlaylistStatus.ERROR_LOADING );
			} catch ( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return null;
	}
	
	static PlaylistStatus readStatus( ContextWrapper context ) {
		// read status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Stored values come from setStatus, which writes status.name(), so valueOf finds a match.
		// A missing key gives UNKNOWN.
		SharedPreferences pref = context.getSharedPreferences( _PACKAGE.substring( 0, _PACKAGE.length() - 1 ), MODE_PRIVATE );
		if ( pref != null && pref.contains( "STATUS" ) ) {
			status = PlaylistStatus.valueOf( pref.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}
	
	private void broadcastPlaylistSaved( String filename ) {
		Intent intent = new Intent();
		intent.setAction( _PACKAGE + "broadcast.PLAYLIST_SAVED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( _EXTRA + "extra.FILENAME", filename );
		broadcastManager.sendBroadcast( intent );
	}
	
	private void broadcastError( String filename, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( _PACKAGE + "broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( _EXTRA + "extra.STATUS", status.name() );
		if ( filename != null )
			intent.putExtra( _EXTRA + "extra.FILENAME", filename );
		if ( playlistId != null )
			intent.putExtra( _EXTRA + "extra.PLAYLIST_ID", playlistId );
		broadcastManager.sendBroadcast( intent );
	}
	
	private void writeStatus( String id, PlaylistStatus status ) {
		SharedPreferences pref = getSharedPreferences( _PACKAGE.substring( 0, _PACKAGE.length() - 1 ), MODE_PRIVATE );
		if ( pref != null ) {
			SharedPreferences.Editor editor = pref.edit();
			if ( editor != null ) {
				editor.putString( id, status.name() );
				// commit() writes synchronously, which is acceptable here because every status
				// change happens on the worker thread.
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist( Playlist currentPlaylist ) {
		Audio609064_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	private void savePlaylist( Playlist playlist, String filename ) {
		boolean error = true;
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast.
		if ( playlist != null && filename != null && !"".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader != null ) {
				try {
					loader.save( this, filename );
					error = false;
					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( filename );
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		if ( error ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}
	
	/**
	 * Each change is kept in the field, which broadcastError and onDestroy read, and persisted for
	 * readStatus.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		writeStatus( "STATUS", status );
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding( ContextWrapper context ) {
		return ( readStatus( context ) == PlaylistStatus.EXPANDING );
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	/**
	 * A save in progress is left to finish. A pending or running load is marked cancelled and the
	 * builder is cancelled, so work on the worker can stop once the service goes away.
	 */
	@Override
	public void onDestroy() {
		//forcibly interrupt load process
		if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) )
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent workIntent ) {
		if ( workIntent == null )
			return;
		
		// Gets data from the incoming Intent
		String action = workIntent.getAction();
		Playlist playlist = null;

		// Do work here, based on the action
		
		if ( ( _PACKAGE + "action.LOAD" ).equals( action ) ) {
			setStatus( PlaylistStatus.LOADING );
			final String filename = workIntent.getStringExtra( _EXTRA + "extra.FILENAME" );
			// Without this extra, files older than one day (86400000 ms) count as stale;
			// createLoadIntent always sends 0 instead.
			final long maxAgeMillis = workIntent.getLongExtra( _EXTRA + "extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000 );
			playlist = null;
			if ( filename != null && !"".equals( filename ) ) {
				playlist = loadPlaylist( filename, maxAgeMillis );
			} else {
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}
			// Cancellation is checked before the result, so a cancelled load reports
			// CANCELLED_LOADING even if a playlist came back.
			if ( cancelled
			|| loader != null && loader.isCancelled()
			|| expander != null && expander.isCancelled() ) {
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}
			// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
			// ERROR_LOADING.
			if ( playlist == null ) {
				Intent intent = new Intent();
				intent.setAction( _PACKAGE + "broadcast.PLAYLIST_NOT_LOADED" );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( _EXTRA + "extra.STATUS", status.name() );
				intent.putExtra( _EXTRA + "extra.FILENAME", filename );
				broadcastManager.sendBroadcast( intent );
			}
			else if ( playlist != null ) {
				Intent intent = new Intent();
				intent.setAction( _PACKAGE + "broadcast.PLAYLIST_LOADED" );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				currentPlaylist = playlist;
				intent.putExtra( _EXTRA + "extra.FILENAME", filename );
				intent.putExtra( _EXTRA + "extra.PLAYLIST_ID", playlist.id );
				broadcastManager.sendBroadcast( intent );
			}
		} else if ( ( _PACKAGE + "action.EXPAND" ).equals( action ) ) {
			setStatus( PlaylistStatus.EXPANDING );
			// EXPAND needs an already loaded playlist; its id, title and metadata carry over into
			// the new one.
			Playlist oldPlaylist = currentPlaylist;
			playlist = null;
			if ( oldPlaylist == null ) {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			} else {
				final String playlistId = oldPlaylist.id;
				// Each id names a string array resource; the four arrays are handed together to
				// addTracks.
				final int filesResId = workIntent.getIntExtra( _EXTRA + "extra.FILES_RES_ID", 0 );
				final int titlesResId = workIntent.getIntExtra( _EXTRA + "extra.TITLES_RES_ID", 0 );
				final int descriptionsResId = workIntent.getIntExtra( _EXTRA + "extra.DESCRIPTIONS_RES_ID", 0 );
				final int trackTypesResId = workIntent.getIntExtra( _EXTRA + "extra.TRACK_TYPES_RES_ID", 0 );
				
				final String filename = workIntent.getStringExtra( _EXTRA + "extra.FILENAME" );
				final boolean saveAfter = !"".equals( filename )
				&& workIntent.getBooleanExtra( _EXTRA + "extra.SAVE_AFTER_EXPANDING", false );
				
				playlist = null;
				if ( cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, oldPlaylist.id );
					return;
				} else {
					if ( oldPlaylist == null )
						playlist = null;
					else {
						Resources res = this.getResources();
						if ( res == null )
							playlist = null;
						else {
							// Kept in the field so that a cancel can reach it while tracks are
							// being added.
							expander = new Playlist.PlaylistBuilder( oldPlaylist.id, oldPlaylist.title );
							if ( expander == null )
								playlist = null;
							else {
								final String[] files = res.getStringArray( filesResId );
								final String[] titles = res.getStringArray( titlesResId );
								final String[] descriptions = res.getStringArray( descriptionsResId );
								final String[] trackTypes = res.getStringArray( trackTypesResId );
								final Playlist.PlaylistBuilder builder = expander;
								builder.publicationDate = oldPlaylist.publicationDate;
								builder.publisher = oldPlaylist.publisher;
								builder.description = oldPlaylist.description;
								builder.url = oldPlaylist.url;
								playlist = builder
								.addTracks( files, titles, descriptions, trackTypes )
								.build();
							}
						}
					}
				}
				// A cancel during building takes precedence over any result; nothing runs after
				// this branch.
				if ( expander != null && expander.isCancelled() ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
				} else if ( playlist == null ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
					return;
				} else {
					setStatus( PlaylistStatus.EXPANDED );
					
					// The service is given the expanded playlist, before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded( playlist );
					
					if ( playlist != null ) {
						Intent intent = new Intent();
						intent.setAction( _PACKAGE + "broadcast.PLAYLIST_EXPANDED" );
						intent.addCategory( Intent.CATEGORY_DEFAULT );
						currentPlaylist = playlist;
						intent.putExtra( _EXTRA + "extra.PLAYLIST_ID", playlist.id );
						broadcastManager.sendBroadcast( intent );
					}
					
					// Saving runs only after the expanded playlist is stored as current and
					// broadcast. It then reports its own SAVED or ERROR_SAVING status.
					if ( saveAfter )
						savePlaylist( playlist, filename );
				}
			}
		} else if ( ( _PACKAGE + "action.SAVE" ).equals( action ) ) {
			setStatus( PlaylistStatus.SAVING );
			final String filename = workIntent.getStringExtra( _EXTRA + "extra.FILENAME" );
			savePlaylist( currentPlaylist, filename );
		} else if ( ( _PACKAGE + "action.CANCEL" ).equals( action ) ) {
			//doesn't do anything here, onStartCommand takes care of cancel request
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// IntentService queues each intent for the worker. Handling CANCEL here, before that
		// queue, lets it reach a job that is already running instead of waiting behind it. The
		// CANCEL intent is still queued, and onHandleIntent ignores it.
		if ( intent != null && ( _PACKAGE + "action.CANCEL" ).equals( intent.getAction() ) ) {
			cancelled = true;
			if ( loader != null )
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if ( expander != null )
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}
	
}
