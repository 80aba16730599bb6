package com.velrinor;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
   final Audioplayer_Main outer;

   UnableToGetTrackInfoRunnable(Audioplayer_Main activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
