/*
 * Fills the activity's track info fields once a lookup returns, taking title, location and
 * description from the AudioItem and artist, album and genre from the TrackInfo, or blanks when it
 * is null. It removes dialog 3, cancels the pending request, refreshes the views and marks the
 * info loaded before showing dialog 2.
 */
package com.velrinor;

final class TrackInfoCallback implements TrackInfoListener {
   final Audioplayer_Main outer;
   final AudioItem item;

   TrackInfoCallback(Audioplayer_Main activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      this.outer.cancelTrackInfoRequest();
      this.outer.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.outer.trackInfoArtist = trackInfo.artist;
         this.outer.trackInfoAlbum = trackInfo.album;
         this.outer.trackInfoGenre = trackInfo.genre;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoGenre = "";
      }

      this.outer.trackInfoComment = "";
      this.outer.trackInfoLocation = this.item.location;
      this.outer.trackInfoDescription = this.item.description;
      this.outer.updateTrackInfoViews();
      this.outer.trackInfoLoaded = true;
      this.outer.prepareTrackInfoDialog();
      this.outer.showDialog(2);
   }
}
