package com.melrevik.jpisa.offline;

import android.widget.Toast;

final class Audio528444$19 implements Runnable {
  final Audio528444 activity;

  Audio528444$19(Audio528444 audio528444) {
    activity = audio528444;
  }
  
  /**
   * This is the failure path: it closes dialog 3 and reports through a long toast.
   */
  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
