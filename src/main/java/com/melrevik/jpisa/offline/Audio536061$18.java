package com.melrevik.jpisa.offline;

final class Audio536061$18 implements Runnable {
  final Audio536061 activity;
  final AudioItem item;

  Audio536061$18(Audio536061 audio536061, AudioItem audioItem) {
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
    Audio536061.access$5300(activity);
    Audio536061.access$5500(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio536061.access$5100(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
