/*
 * The failed outcome of a tag read for one screen, run on the main thread.
 */
package com.melrevik.jpisa.offline;

import android.widget.Toast;

final class Audio528444TagsFailedCallback implements Runnable {
  final Audio528444 activity;

  Audio528444TagsFailedCallback(Audio528444 audio528444) {
    activity = audio528444;
  }
  
  /**
   * This is the failure path: it closes the progress dialog and reports through a long toast.
   */
  @Override
  public final void run() {
    activity.removeDialog(Audio528444.DIALOG_GETTING_TRACK_INFO);
    // Unlike the other two outcomes, this leaves infoTask and pendingAudioItem as they are.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
