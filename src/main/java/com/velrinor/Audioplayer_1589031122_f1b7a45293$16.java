package com.velrinor;

/**
 * Receives the resolver result for one AudioItem and passes it back to the outer class.
 */
final class Audioplayer_1589031122_f1b7a45293$16
  implements ItemResolver.ResultCallback
{
  final Audioplayer_1589031122_f1b7a45293 this$0;
  final AudioItem item;
  
  Audioplayer_1589031122_f1b7a45293$16(Audioplayer_1589031122_f1b7a45293 activity, AudioItem item)
  {
    this$0 = activity;
    this.item = item;
  }
  
  @Override
  public final void onResolved(ResolvedItem resolvedItem)
  {
    Audioplayer_1589031122_f1b7a45293.access$3300(this$0, item, resolvedItem);
  }
  
  @Override
  public final void onStatus(String url, int result)
  {
    // Only results -3 and -1 record the url in errorUrl; other codes are ignored.
    if ((result == -3) || (result == -1)) {
      this$0.errorUrl = url;
    }
  }
}
