package com.melrevik.jpisa.offline;

final class Audio536061$17 implements TrackTagsCallback {
  final Audio536061 activity;
  final AudioItem item;

  Audio536061$17(Audio536061 audio536061, AudioItem pItem) {
    activity = audio536061;
    item = pItem;
  }

  /**
   * Closes dialog 3 and opens dialog 2 with the item's title and description.
   */
  @Override
  public final void onTagsRead(TrackTags tags) {
    activity.removeDialog(3);
    Audio536061.access$5300(activity);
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
    Audio536061.access$5100(activity);
    activity.showingTrackInfo = true;
    Audio536061.access$5500(activity);
    activity.showDialog(2);
  }
}
