/*
 * Per-item listener for a metadata fetch: onResult hands the item and the result to
 * activity.showTrackInfo, and onError only updates activity.lastFailedUrl.
 */
package com.mivorio.dev614087.app1001809;

final class Audio559588_StreamInfoListener
implements MetadataFetchTask.Listener
{
 final Audio559588 activity;
 final AudioItem item;

 Audio559588_StreamInfoListener(Audio559588 activity, AudioItem item)
 {
     this.activity = activity;
     this.item = item;
 }

 @Override
 public final void onError(String url, int errorCode)
 {
     // Only a bad or unreachable status page keeps the URL in lastFailedUrl; any other code
     // leaves the field unchanged.
     if (errorCode == MetadataFetchTask.ERROR_BAD_PAGE || errorCode == MetadataFetchTask.ERROR_UNREACHABLE) {
         activity.lastFailedUrl = url;
     }
 }

 @Override
 public final void onResult(ShoutcastInfo info)
 {
     // The captured item goes along with the result, so each reply stays paired with the item it
     // was created for.
     activity.showTrackInfo(item, info);
 }
}
