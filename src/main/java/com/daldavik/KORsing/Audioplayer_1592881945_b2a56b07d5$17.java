package com.daldavik.KORsing;

final class Audioplayer_1592881945_b2a56b07d5$17
  implements TrackTagsListener
{
  final Audioplayer_1592881945_b2a56b07d5 activity;
  final AudioItem item;

  Audioplayer_1592881945_b2a56b07d5$17(Audioplayer_1592881945_b2a56b07d5 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTagsRead(TrackTags tags)
  {
    // Closes dialog 3 and stops the lookup before the editor opens, so only one dialog is showing.
    activity.removeDialog(3);
    activity.stopTrackInfoLookup();
    activity.trackPath = item.path;
    // With no tags, title, artist and album are blanked. The comment is blanked in both cases.
    if (tags != null)
    {
      activity.trackTitle = tags.title;
      activity.trackArtist = tags.artist;
      activity.trackAlbum = tags.album;
    }
    else
    {
      activity.trackTitle = "";
      activity.trackArtist = "";
      activity.trackAlbum = "";
    }
    activity.trackComment = "";
    activity.trackType = item.type;
    activity.updateTrackFields();
    activity.trackDialogShown = true;
    activity.resetTrackEditor();
    activity.showDialog(2);
  }
}
