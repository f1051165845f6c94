/*
 * Created for one Audio536061 screen and one AudioItem, and run on the main thread as the read's
 * no-tags outcome. Dialog ids 3 and 2 are the same pair that the other outcomes of this screen
 * use.
 */
package com.melrevik.jpisa.offline;

final class Audio536061NoTagsCallback implements Runnable {
  final Audio536061 activity;
  final AudioItem item;

  Audio536061NoTagsCallback(Audio536061 audio536061, AudioItem audioItem) {
    activity = audio536061;
    item = audioItem;
  }

  /**
   * This is the no-tags path: only title and description are filled, the other fields are blanked,
   * and dialog 2 opens.
   */
  @Override
  public final void run() {
    activity.removeDialog(3);
    // Clearing the task and the pending item marks the request as finished.
    activity.metadataTask = null;
    activity.pendingTrackItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Resetting the scroll makes the new text start at the top.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
