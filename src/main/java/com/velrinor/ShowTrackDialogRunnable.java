package com.velrinor;

/**
 * Shows the info dialog with only the title, location and description. The other fields are
 * blanked so nothing from a previous track remains.
 */
final class ShowTrackDialogRunnable implements Runnable {
   final Audioplayer_Main outer;
   final AudioItem item;

   ShowTrackDialogRunnable(Audioplayer_Main activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.cancelTrackInfoRequest();
      this.outer.prepareTrackInfoDialog();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoGenre = "";
      this.outer.trackInfoComment = "";
      this.outer.trackInfoLocation = this.item.location;
      this.outer.trackInfoDescription = this.item.description;
      this.outer.updateTrackInfoViews();
      this.outer.trackInfoLoaded = true;
      this.outer.showDialog(2);
   }
}
