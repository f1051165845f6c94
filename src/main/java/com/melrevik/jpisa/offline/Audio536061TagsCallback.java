/*
 * The success outcome of a tag read for one Audio536061 screen and item, run on the main thread.
 * It copies the item's text and the tags into the screen's fields, clears metadataTask and
 * pendingTrackItem, and shows dialog 2, which reads those fields.
 */
package com.melrevik.jpisa.offline;

final class Audio536061TagsCallback implements TrackTagsCallback {
  final Audio536061 activity;
  final AudioItem item;

  Audio536061TagsCallback(Audio536061 audio536061, AudioItem audioItem) {
    activity = audio536061;
    item = audioItem;
  }

  /**
   * Closes dialog 3 and opens dialog 2 with the item's title and description.
   */
  @Override
  public final void onTagsRead(TrackTags tags) {
    activity.removeDialog(3);
    // The finished task is no longer held.
    activity.metadataTask = null;
    activity.trackInfoTitle = item.title;
    // Null tags leave artist, album and year as empty strings, never null.
    if (tags != null) {
      activity.trackInfoArtist = tags.artist;
      activity.trackInfoAlbum = tags.album;
      // TagsTask already turns missing tags into empty strings.
      activity.trackInfoYear = tags.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // A file read has no Shoutcast text, so that field is blanked each time.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingTrackItem = null;
    // This comes last, so the dialog is built from the fields set above.
    activity.showDialog(2);
  }
}
