package com.velrinor;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast, where 1 is LENGTH_LONG.
 */
final class Audioplayer_1589031122_f1b7a45293$19
  implements Runnable
{
  final Audioplayer_1589031122_f1b7a45293 this$0;
  
  Audioplayer_1589031122_f1b7a45293$19(Audioplayer_1589031122_f1b7a45293 activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
