/*
 * Runs playlist loading, expansion and saving as queued background requests and reports each
 * outcome through local broadcasts. Callers build intents (createLoadIntent for loads), and
 * onHandleIntent dispatches on the action, works through a Playlist.PlaylistStorage or
 * Playlist.PlaylistExpander, notifies AudioService, then broadcasts loaded, not-loaded, expanded,
 * saved or error. Progress is recorded as a PlaylistStatus both in an instance field and in shared
 * preferences, so the static helpers can query it from any context. The newest playlist sits in a
 * static field shared with callers. A cancel intent sets flags on the main thread, and the worker
 * checks them once its current step returns.
 */
package com.belridor.st12offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it handles intents one at a time on a worker thread. Only the cancel path in
 * onStartCommand runs on the main thread, which is why the flags and task fields it touches are
 * volatile.
 */
public class Audioplayer_1591238139_797d6ae3e0_PlaylistManager extends IntentService
{

/**
 * The status field is what outgoing broadcasts carry. STATUS_KEY in the PREFS_NAME preferences
 * holds the same value for readers outside this instance. The storageTask and expansionTask fields
 * keep the running work reachable so cancel and onDestroy can stop it.
 */
private static final String ACTION_PREFIX = "com.belridor.st12offline.Audioplayer_1591238139_797d6ae3e0.PlaylistManager.";  private static final String EXTRA_PREFIX = "com.belridor.st12offline.PlaylistManager.extra.";  private static final String PREFS_NAME = "com.belridor.st12offline.Audioplayer_1591238139_797d6ae3e0.PlaylistManager";  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  private static final String STATUS_KEY = "STATUS";  private volatile Playlist.PlaylistStorage storageTask;  private volatile Playlist.PlaylistExpander expansionTask;  private volatile boolean cancelled;  private LocalBroadcastManager broadcastManager;  private static Playlist sharedPlaylist;   private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";  private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";  private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";  private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";  private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";    public Audioplayer_1591238139_797d6ae3e0_PlaylistManager()
  {
    super(Audioplayer_1591238139_797d6ae3e0_PlaylistManager.class.getSimpleName());
  }
  
  /**
   * Sets the maximum age to 0, which turns off the staleness check in loadPlaylist, so a stored
   * playlist of any age is accepted.
   */
  static Intent createLoadIntent(Context ctx, String playlistFilename)
  {
    Intent msg = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1591238139_797d6ae3e0_PlaylistManager.class);
    
    msg.putExtra(EXTRA_FILENAME, playlistFilename);
    msg.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    
    return msg;
  }
  
  
  /**
   * Each action ends by broadcasting exactly one result, except save, whose broadcast comes from
   * savePlaylist. A null intent does nothing.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // default maximum age: 24 hours
        
        // A null or empty filename never reaches storage and is reported as ERROR_LOADING, with
        // the filename extra left off the error broadcast.
        if (filename != null && !"".equals(filename))
        {
          final Playlist newPlaylist = loadPlaylist(filename, maxAge);
          
          // Cancellation wins over the load result, so a playlist read just before a cancel is
          // reported as CANCELLED_LOADING and never published as current.
          if (cancelled || (storageTask != null && storageTask.isInvalid()) || (expansionTask != null && expansionTask.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (newPlaylist != null)
          {
            broadcastPlaylistLoaded(filename, newPlaylist);
          }
          else
          {
            // Reached when loadPlaylist returned null. The broadcast carries the status it left
            // behind, such as STALE or NOT_FOUND.
            broadcastPlaylistNotLoaded(filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Expansion always starts from the shared playlist set by an earlier load or expand, never
        // from a file.
        final Playlist playlist = getCurrentPlaylist();
        String playlistId = "";
        Playlist newPlaylist = null;
        
        if (playlist != null)
        {
          playlistId = playlist.playlistId;
          
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.playlistId);
          }
          else if (playlist != null)
          {
            final Resources res = getResources();
            
            if (res != null)
            {
              // A fresh expander per request. It is kept in the field so a cancel arriving
              // mid-expansion can reach it.
              expansionTask = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
              
              if (expansionTask != null)
              {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);
    
                // The existing description, files, track types and titles are copied onto the
                // expander first, so expand adds the resource arrays to what the playlist already
                // held.
                expansionTask.description = playlist.description;
                expansionTask.files = playlist.files;
                expansionTask.trackTypes = playlist.trackTypes;
                expansionTask.titles = playlist.titles;
                
                newPlaylist = expansionTask.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // Checked after expand returns, so a cancel during expansion discards any built playlist
          // and reports CANCELLED_EXPANDING.
          if (expansionTask != null && expansionTask.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (newPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            
            // AudioService learns of the new playlist before receivers do.
            // broadcastPlaylistExpanded then makes it the shared current playlist.
            AudioService.onPlaylistExpanded(newPlaylist);
            
            broadcastPlaylistExpanded(newPlaylist);
            
            // Saving runs on the same worker thread, so the saved or error broadcast follows the
            // expanded one.
            if (saveAfterExpanding)
            {
              savePlaylist(newPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        
        // Saves whatever the shared playlist is at this moment. If no playlist has been loaded
        // yet, savePlaylist reports ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // handled in onStartCommand
      }
    }
  }
  
  
  /**
   * Cancel is acted on here because queued intents wait for the worker. Setting the flags
   * immediately lets the running task see them. The cancel intent still goes to super and is then
   * ignored by onHandleIntent.
   */
  public int onStartCommand (Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        
        if (storageTask != null)
        {
          storageTask.syncState = Playlist.PlaylistStorage.SyncState.CANCELLED;
        }
        
        if (expansionTask != null)
        {
          expansionTask.cancel();
        }
        
        // stopSelf leads to onDestroy, which also cancels any storage or expansion still running
        // or waiting.
        stopSelf();
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }
  
  
  static void setCurrentPlaylist(Playlist plist)
  {
    sharedPlaylist = plist;
  }
  
  
  /**
   * Returns null without changing the status when the read leaves the storage invalid or
   * incomplete. Example: with maxAge 86,400,000 and a file last modified 25 hours earlier, age is
   * 90,000,000, so the result is STALE and null.
   */
  private Playlist loadPlaylist(String filename, long maxAge /* milliseconds */)
  {
    storageTask = new Playlist.PlaylistStorage();
    
    Playlist plist = null;
    
    if (storageTask != null)
    {
      try
      {
        // The time is taken before the read, so a slow read does not add its own duration to the
        // computed age.
        final long now = System.currentTimeMillis();
         
        storageTask.read(this, filename);
        
        if (!storageTask.isInvalid() && storageTask.syncState == Playlist.PlaylistStorage.SyncState.COMPLETE)
        {
          final long age = now - storageTask.lastModified;
          
          // a negative age means the stored time cannot be trusted; treat it as stale
          if (maxAge > 0 && (age < 0 || age > maxAge))
          {
            setStatus(PlaylistStatus.STALE);
            
            return null;
          }
          else
          {
            plist = new Playlist(storageTask, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent checks for cancellation, so it can
            // receive a playlist that is then reported as cancelled.
            AudioService.onPlaylistLoaded(plist);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // The not-found case leaves the playlist null. The caller then broadcasts
        // PLAYLIST_NOT_LOADED with status NOT_FOUND rather than an error.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return plist;
  }
  

  /**
   * Reads the persisted copy, so it works from any context without a running service. A stored
   * name that is not a PlaylistStatus constant makes valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences sharedPref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    
    if (sharedPref != null)
    {
      if (sharedPref.contains(STATUS_KEY))
      {
        status = PlaylistStatus.valueOf(sharedPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
    }      
   
    return status;
  }
  
  
  static Playlist getCurrentPlaylist()
  {
    return sharedPlaylist;
  }
  
  
  static boolean isExpanding(ContextWrapper ctx)
  {
    return (readStatus(ctx) == PlaylistStatus.EXPANDING);
  }
  

  static boolean isLoadingOrExpanding(ContextWrapper ctx)
  {
    final PlaylistStatus status = readStatus(ctx);

    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  
  static boolean isSavingOrExpanding(ContextWrapper ctx)
  {
    final PlaylistStatus status = readStatus(ctx);
    
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
  
  
  /**
   * Updates memory and preferences together so broadcasts and the static queries agree.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    saveStatus(STATUS_KEY, newStatus);
  }

  
  public void onCreate()
  {
    super.onCreate();
    
    broadcastManager = LocalBroadcastManager.getInstance(this); 
  }
  

  /**
   * A storage task is cancelled only when not saving, so a write in progress is allowed to finish.
   * Expansion is cancelled only while active or pending.
   */
  public void onDestroy()
  {
    if (status != PlaylistStatus.SAVING)
    {
      if (storageTask != null)
      {
        if (storageTask.syncState == Playlist.PlaylistStorage.SyncState.RUNNING || storageTask.syncState == Playlist.PlaylistStorage.SyncState.WAITING)
        {
          storageTask.syncState = Playlist.PlaylistStorage.SyncState.CANCELLED;
        }
      }
    }
    
    if (expansionTask != null)
    {  
      if (expansionTask.state == Playlist.PlaylistExpander.ExpansionState.ACTIVE || expansionTask.state == Playlist.PlaylistExpander.ExpansionState.PENDING)
      {
        expansionTask.cancel();
      }
    }
    
    super.onDestroy();
  }
  
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent msg = new Intent();
    msg.setAction(PLAYLIST_SAVED);
    msg.addCategory(Intent.CATEGORY_DEFAULT);
    msg.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(msg);
  }
  
  
  private void broadcastPlaylistLoaded(final String filename, final Playlist plist)
  {
    if (plist != null)
    {
      final Intent msg = new Intent();
      msg.setAction(PLAYLIST_LOADED);
      msg.addCategory(Intent.CATEGORY_DEFAULT);
      // The shared playlist is replaced before sending, so receivers that call getCurrentPlaylist
      // see the new one.
      setCurrentPlaylist(plist);
      msg.putExtra(EXTRA_FILENAME, filename);
      msg.putExtra(EXTRA_PLAYLIST_ID, plist.playlistId);
      broadcastManager.sendBroadcast(msg);
    }
  }
  
  
  private void broadcastPlaylistExpanded(final Playlist plist)
  {
    if (plist != null)
    {
      Intent msg = new Intent();
      msg.setAction(PLAYLIST_EXPANDED);
      msg.addCategory(Intent.CATEGORY_DEFAULT);
      setCurrentPlaylist(plist);
      msg.putExtra(EXTRA_PLAYLIST_ID, plist.playlistId);
      broadcastManager.sendBroadcast(msg);
    }
  }
  
  private void broadcastPlaylistNotLoaded(String filename)
  {
    Intent msg = new Intent();
    msg.setAction(PLAYLIST_NOT_LOADED);
    msg.addCategory(Intent.CATEGORY_DEFAULT);
    msg.putExtra(EXTRA_STATUS, status.name());
    msg.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(msg);
  }
  
  
  /**
   * Status is always included. Filename and playlist id are added only when known, so receivers
   * must handle either being absent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent msg = new Intent();
    msg.setAction(ERROR);
    msg.addCategory(Intent.CATEGORY_DEFAULT);
    msg.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) msg.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(msg);
  }
  
  

  /**
   * Every failure, whether a missing playlist, an empty filename or a write exception, falls
   * through to one ERROR_SAVING report. Only a completed write returns early with SAVED.
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      
      storageTask = new Playlist.PlaylistStorage(playlist);
      
      if (storageTask != null)
      {
        try
        {
          storageTask.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  
  private void saveStatus(String key, PlaylistStatus st)
  {
    SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    
    if (sharedPref != null)
    {
      SharedPreferences.Editor editor = sharedPref.edit();
      
      if (editor != null)
      {
        editor.putString(key, st.name());
        // commit writes synchronously, so the stored status is in place before the broadcast that
        // follows it.
        editor.commit();
      }
    }
  }
  
  
}
