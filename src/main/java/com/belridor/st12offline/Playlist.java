package com.belridor.st12offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The player's playlist: its id and title, and per track (aligned by index) its file, title,
 * description and track type.
 */
public class Playlist
{
  public String playlistId = "";
  public String title = "";
  public List<String> description = new ArrayList<String>();
  public List<String> files = new ArrayList<String>();
  public List<String> titles = new ArrayList<String>();
  public List<String> trackTypes = new ArrayList<String>();

  private Playlist()
  {
  }

  /**
   * The playlist that the storage read; the context is not needed for that.
   */
  public Playlist(PlaylistStorage storage, Context context)
  {
    playlistId = storage.playlist.playlistId;
    title = storage.playlist.title;
    description = storage.playlist.description;
    files = storage.playlist.files;
    titles = storage.playlist.titles;
    trackTypes = storage.playlist.trackTypes;
  }


  /**
   * Reads and writes a playlist in the app's private file of a given name, as JSON. The playlist
   * manager may set syncState to CANCELLED from another thread; a read then stops.
   */
  public static class PlaylistStorage
  {
    public enum SyncState { WAITING, RUNNING, COMPLETE, CANCELLED }

    public volatile SyncState syncState = SyncState.WAITING;
    public long lastModified;
    private Playlist playlist;

    public PlaylistStorage()
    {
      playlist = new Playlist();
    }

    public PlaylistStorage(Playlist plist)
    {
      playlist = plist;
    }

    public boolean isInvalid()
    {
      return syncState == SyncState.CANCELLED;
    }

    /**
     * Throws FileNotFoundException when there is no such file, IOException when it can't be read.
     */
    public void read(Context ctx, String filename) throws IOException
    {
      if (isInvalid()) return;
      syncState = SyncState.RUNNING;

      ByteArrayOutputStream text = new ByteArrayOutputStream();
      try (InputStream in = ctx.openFileInput(filename))
      {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) text.write(buffer, 0, n);
      }
      lastModified = ctx.getFileStreamPath(filename).lastModified();

      try
      {
        JSONObject json = new JSONObject(text.toString("UTF-8"));
        Playlist plist = new Playlist();
        plist.playlistId = json.getString("playlistId");
        plist.title = json.getString("title");
        JSONArray tracks = json.getJSONArray("tracks");

        for (int i = 0; i < tracks.length(); i++)
        {
          if (isInvalid()) return;
          JSONObject track = tracks.getJSONObject(i);
          plist.files.add(track.getString("file"));
          plist.titles.add(track.getString("title"));
          plist.description.add(track.getString("description"));
          plist.trackTypes.add(track.getString("trackType"));
        }
        playlist = plist;
      }
      catch (JSONException e)
      {
        throw new IOException(e);
      }

      if (syncState == SyncState.RUNNING) syncState = SyncState.COMPLETE;
    }

    public void write(Context ctx, String filename) throws IOException
    {
      syncState = SyncState.RUNNING;

      try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE))
      {
        JSONArray tracks = new JSONArray();
        for (int i = 0; i < playlist.files.size(); i++)
        {
          tracks.put(new JSONObject().put("file", playlist.files.get(i)).put("title", playlist.titles.get(i))
              .put("description", playlist.description.get(i)).put("trackType", playlist.trackTypes.get(i)));
        }
        JSONObject json = new JSONObject().put("playlistId", playlist.playlistId).put("title", playlist.title).put("tracks", tracks);
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
      }
      catch (JSONException e)
      {
        throw new IOException(e);
      }

      if (syncState == SyncState.RUNNING) syncState = SyncState.COMPLETE;
    }
  }


  /**
   * Builds a playlist from the one set in its lists and the tracks that expand adds. The playlist
   * manager may cancel it from another thread; expanding then stops.
   */
  public static class PlaylistExpander
  {
    public enum ExpansionState { PENDING, ACTIVE, COMPLETE, CANCELLED }

    public volatile ExpansionState state = ExpansionState.PENDING;
    public List<String> description = new ArrayList<String>();
    public List<String> files = new ArrayList<String>();
    public List<String> titles = new ArrayList<String>();
    public List<String> trackTypes = new ArrayList<String>();
    private final String playlistId;
    private final String title;

    public PlaylistExpander(String playlistId, String title)
    {
      this.playlistId = playlistId;
      this.title = title;
    }

    /**
     * Adds each track of the four arrays whose file is not in the playlist yet. The lists are
     * copied first, so the playlist they came from stays as it was.
     */
    public PlaylistExpander expand(String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTrackTypes)
    {
      if (!moveTo(ExpansionState.ACTIVE)) return this;

      files = new ArrayList<String>(files);
      titles = new ArrayList<String>(titles);
      description = new ArrayList<String>(description);
      trackTypes = new ArrayList<String>(trackTypes);

      for (int i = 0; i < newFiles.length && !isCancelled(); i++)
      {
        if (!files.contains(newFiles[i]))
        {
          files.add(newFiles[i]);
          titles.add(newTitles[i]);
          description.add(newDescriptions[i]);
          trackTypes.add(newTrackTypes[i]);
        }
      }

      moveTo(ExpansionState.COMPLETE);
      return this;
    }

    public Playlist build()
    {
      Playlist plist = new Playlist();
      plist.playlistId = playlistId;
      plist.title = title;
      plist.description = description;
      plist.files = files;
      plist.titles = titles;
      plist.trackTypes = trackTypes;
      return plist;
    }

    public synchronized void cancel()
    {
      state = ExpansionState.CANCELLED;
    }

    public boolean isCancelled()
    {
      return state == ExpansionState.CANCELLED;
    }

    // A cancelled expansion stays cancelled.
    private synchronized boolean moveTo(ExpansionState next)
    {
      if (isCancelled()) return false;
      state = next;
      return true;
    }
  }
}
