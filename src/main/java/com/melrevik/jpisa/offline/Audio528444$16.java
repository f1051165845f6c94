package com.melrevik.jpisa.offline;

final class Audio528444$16 implements ShoutcastInfoTask.Callback {
  final Audio528444 activity;
  final AudioItem item;

  Audio528444$16(Audio528444 audio528444, AudioItem audioItem) {
    activity = audio528444;
    item = audioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata trackmetadata) {
    // Metadata is handed to the activity's showTrackInfo.
    activity.showTrackInfo(item, trackmetadata);
  }

  @Override
  public final void onStatus(String s, int i) {
    // Only status codes -3 and -1 record s in lastInfoUrl; other codes are ignored.
    if (i == -3 || i == -1)
      activity.lastInfoUrl = s;
  }
}
