package com.velrinor;

/**
 * Shows dialog 2 for the item with empty title, artist, album and comment, keeping only its url
 * and description.
 */
final class Audioplayer_1589031122_f1b7a45293$18
  implements Runnable
{
  final Audioplayer_1589031122_f1b7a45293 this$0;
  final AudioItem item;
  
  Audioplayer_1589031122_f1b7a45293$18(Audioplayer_1589031122_f1b7a45293 activity, AudioItem item)
  {
    this$0 = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    
    Audioplayer_1589031122_f1b7a45293.access$5300(this$0);
    
    Audioplayer_1589031122_f1b7a45293.access$5500(this$0);
    
    this$0.infoUrl = item.url;
    
    this$0.infoTitle = "";
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoComment = "";
    
    this$0.infoDescription = item.description;
    
    Audioplayer_1589031122_f1b7a45293.access$5100(this$0);
    
    this$0.showingInfo = true;
    this$0.showDialog(2);
  }
}
