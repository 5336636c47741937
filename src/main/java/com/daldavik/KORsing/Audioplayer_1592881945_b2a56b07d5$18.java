package com.daldavik.KORsing;

final class Audioplayer_1592881945_b2a56b07d5$18
  implements Runnable
{
  final Audioplayer_1592881945_b2a56b07d5 activity;
  final AudioItem item;

  Audioplayer_1592881945_b2a56b07d5$18(Audioplayer_1592881945_b2a56b07d5 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Opens the same editor as the tag-read path, but with every text field blank and only path
    // and type taken from the item.
    activity.removeDialog(3);
    activity.stopTrackInfoLookup();
    activity.resetTrackEditor();
    activity.trackPath = item.path;
    activity.trackTitle = "";
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackComment = "";
    activity.trackType = item.type;
    activity.updateTrackFields();
    activity.trackDialogShown = true;
    activity.showDialog(2);
  }
}
