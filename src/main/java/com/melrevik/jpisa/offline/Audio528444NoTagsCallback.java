/*
 * Created for one screen and one AudioItem when a tag read starts, and run on the main thread as
 * that read's no-tags outcome. It writes straight into the screen's package-visible track-info
 * fields, which the dialog reads, so every field is set before showDialog.
 */
package com.melrevik.jpisa.offline;

final class Audio528444NoTagsCallback implements Runnable {
  final Audio528444 activity;
  final AudioItem item;

  Audio528444NoTagsCallback(Audio528444 audio528444, AudioItem audioItem) {
    activity = audio528444;
    item = audioItem;
  }

  /**
   * This is the no-tags path: only title and description are filled, the other fields are blanked,
   * and the track info dialog opens.
   */
  @Override
  public final void run() {
    activity.removeDialog(Audio528444.DIALOG_GETTING_TRACK_INFO);
    // Clearing the task and the pending item marks the request as finished.
    activity.infoTask = null;
    activity.pendingAudioItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Resetting the scroll makes the new text start at the top.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio528444.DIALOG_TRACK_INFO);
  }
}
