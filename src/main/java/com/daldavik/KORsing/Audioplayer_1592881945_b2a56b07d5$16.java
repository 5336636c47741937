package com.daldavik.KORsing;

final class Audioplayer_1592881945_b2a56b07d5$16
  implements TrackInfoFetcher.Listener
{
  final Audioplayer_1592881945_b2a56b07d5 activity;
  final AudioItem item;

  Audioplayer_1592881945_b2a56b07d5$16(Audioplayer_1592881945_b2a56b07d5 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    Audioplayer_1592881945_b2a56b07d5.handleTrackInfo(activity, item, trackInfo);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 store the message. All other status codes are ignored.
    if ((code == -3) || (code == -1)) {
      activity.trackInfoMessage = message;
    }
  }
}
