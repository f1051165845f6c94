/*
 * The success outcome of a tag read for one screen and item, run on the main thread. It copies the
 * item's own text and the read tags into the screen's track-info fields, clears the task and
 * pending item, and then shows the dialog that reads those fields.
 */
package com.melrevik.jpisa.offline;

final class Audio528444TagsCallback implements TrackTagsCallback {
  final Audio528444 activity;
  final AudioItem item;

  Audio528444TagsCallback(Audio528444 audio528444, AudioItem audioItem) {
    activity = audio528444;
    item = audioItem;
  }
  
  /**
   * Closes the progress dialog and opens the track info dialog with the item's title and
   * description.
   */
  @Override
  public final void onTagsRead(TrackTags tags) {
    activity.removeDialog(Audio528444.DIALOG_GETTING_TRACK_INFO);
    // The finished task is no longer held.
    activity.infoTask = null;
    activity.trackInfoTitle = item.title;
    // Null tags leave artist, album and year as empty strings, never null.
    if (tags != null) {
      activity.trackInfoArtist = tags.artist;
      activity.trackInfoAlbum = tags.album;
      // TagsTask already turns missing tags into empty strings, so these are never null here.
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
    activity.pendingAudioItem = null;
    // This comes last, so the dialog is built from the fields set above.
    activity.showDialog(Audio528444.DIALOG_TRACK_INFO);
  }
}
