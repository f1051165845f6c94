package com.melrevik.jpisa.offline;

final class Audio528444$17 implements TrackTagsCallback {
  final Audio528444 activity;
  final AudioItem item;

  Audio528444$17(Audio528444 audio528444, AudioItem audioItem) {
    activity = audio528444;
    item = audioItem;
  }
  
  /**
   * Closes dialog 3 and opens dialog 2 with the item's title and description.
   */
  @Override
  public final void onTagsRead(TrackTags tags) {
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.trackInfoTitle = item.title;
    // Null tags leave artist, album and year as empty strings, never null.
    if (tags != null) {
      activity.trackInfoArtist = tags.artist;
      activity.trackInfoAlbum = tags.album;
      activity.trackInfoYear = tags.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingAudioItem = null;
    activity.showDialog(2);
  }
}
