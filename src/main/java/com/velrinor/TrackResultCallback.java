/*
 * Forwards a resolved result for its AudioItem to the activity's onItemResolved, and from status
 * reports keeps only the message for codes -3 and -1, in lastStatusMessage.
 */
package com.velrinor;

final class TrackResultCallback implements ItemResolver.ResultCallback {
   final Audioplayer_Main outer;
   final AudioItem item;

   TrackResultCallback(Audioplayer_Main activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onResolved(ResolvedItem resolvedItem) {
      this.outer.onItemResolved(this.item, resolvedItem);
   }

   @Override
   public final void onStatus(String message, int code) {
      if(code == -3 || code == -1) {
         this.outer.lastStatusMessage = message;
      }

   }
}
