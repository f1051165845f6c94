/*
 * Receives the outcome of a Shoutcast info lookup for one screen and item. Metadata goes on to the
 * screen; some failure statuses leave the failing URL in the screen's lastInfoUrl.
 */
package com.melrevik.jpisa.offline;

final class Audio528444ShoutcastCallback implements ShoutcastInfoTask.Callback {
  final Audio528444 activity;
  final AudioItem item;

  Audio528444ShoutcastCallback(Audio528444 audio528444, AudioItem audioItem) {
    activity = audio528444;
    item = audioItem;
  }
  
  /**
   * This callback closes no dialog and clears no field itself; everything after the hand-off
   * belongs to showTrackInfo.
   */
  @Override
  public final void onMetadata(TrackMetadata trackMetadata) {
    // Metadata is handed to the activity's showTrackInfo.
    activity.showTrackInfo(item, trackMetadata);
  }

  @Override
  public final void onStatus(String url, int code) {
    // A page that was unusable, or a server that could not be reached, is recorded in
    // lastInfoUrl; other codes are ignored.
    if (code == ShoutcastInfoTask.STATUS_CONNECTION_FAILED
        || code == ShoutcastInfoTask.STATUS_UNUSABLE)
      activity.lastInfoUrl = url;
  }
}
