package com.melrevik.jpisa.offline;

final class Audio536061$16 implements ShoutcastInfoTask.Callback {
  final Audio536061 activity;
  final AudioItem item;

  Audio536061$16(Audio536061 audio536061, AudioItem audioItem) {
    activity = audio536061;
    item = audioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata trackmetadata) {
    // Metadata is handed to the activity's showTrackInfo.
    activity.showTrackInfo(item, trackmetadata);
  }

  @Override
  public final void onStatus(String s, int i) {
    // Only status codes -3 and -1 record s in lastBadHtml; other codes are ignored.
    if (i == -3 || i == -1)
      activity.lastBadHtml = s;
  }
}
