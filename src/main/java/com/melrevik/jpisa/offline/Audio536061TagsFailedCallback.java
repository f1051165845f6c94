/*
 * The failed outcome of a tag read for one Audio536061 screen, run on the main thread.
 */
package com.melrevik.jpisa.offline;

import android.widget.Toast;

final class Audio536061TagsFailedCallback implements Runnable {
  final Audio536061 activity;

  Audio536061TagsFailedCallback(Audio536061 audio536061) {
    activity = audio536061;
  }

  /**
   * This is the failure path: it closes dialog 3 and reports through a long toast.
   */
  @Override
  public final void run() {
    activity.removeDialog(3);
    // Unlike the other two outcomes, this leaves metadataTask and pendingTrackItem as they are.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
