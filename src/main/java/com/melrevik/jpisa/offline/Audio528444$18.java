package com.melrevik.jpisa.offline;

final class Audio528444$18 implements Runnable {
  final Audio528444 activity;
  final AudioItem item;

  Audio528444$18(Audio528444 audio528444, AudioItem audioItem) {
    activity = audio528444;
    item = audioItem;
  }

  /**
   * This is the no-tags path: only title and description are filled, the other fields are blanked,
   * and dialog 2 opens.
   */
  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.pendingAudioItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
