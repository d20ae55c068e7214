package com.belridor.st12offline;

/**
 * Stand-in for the audio player, which is not in this code: it only keeps the playlist that the
 * playlist manager hands it as the one it plays.
 */
public class AudioService
{
  static volatile Playlist playlist;

  static void onPlaylistLoaded(Playlist plist)
  {
    playlist = plist;
  }

  static void onPlaylistExpanded(Playlist plist)
  {
    playlist = plist;
  }
}
