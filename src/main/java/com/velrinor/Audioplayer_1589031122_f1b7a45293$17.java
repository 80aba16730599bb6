package com.velrinor;

/**
 * Fills the info fields for one item from its track info, then shows dialog 2.
 */
final class Audioplayer_1589031122_f1b7a45293$17
  implements TrackInfoListener
{
  final Audioplayer_1589031122_f1b7a45293 this$0;
  final AudioItem item;
  
  Audioplayer_1589031122_f1b7a45293$17(Audioplayer_1589031122_f1b7a45293 activity, AudioItem item)
  {
    this$0 = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Audioplayer_1589031122_f1b7a45293.access$5300(this$0);
    this$0.infoUrl = item.url;
    // A null trackInfo leaves empty strings rather than nulls, and infoComment is always cleared.
    if (trackInfo != null)
    {
      this$0.infoTitle = trackInfo.title;
      this$0.infoArtist = trackInfo.artist;
      this$0.infoAlbum = trackInfo.album;
    }
    else
    {
      this$0.infoTitle = "";
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
    }
    this$0.infoComment = "";
    
    this$0.infoDescription = item.description;
    Audioplayer_1589031122_f1b7a45293.access$5100(this$0);
    // showingInfo is set before dialog 2 is shown.
    this$0.showingInfo = true;
    Audioplayer_1589031122_f1b7a45293.access$5500(this$0);
    
    this$0.showDialog(2);
  }
}
