package com.daldavik.KORsing;

import android.widget.Toast;

final class Audioplayer_1592881945_b2a56b07d5$19
  implements Runnable
{
  final Audioplayer_1592881945_b2a56b07d5 activity;

  Audioplayer_1592881945_b2a56b07d5$19(Audioplayer_1592881945_b2a56b07d5 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 and shows the failure. A duration of 1 is Toast.LENGTH_LONG.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
