/*
 * Dialog click listener that, for any button, opens the system location-source settings screen
 * using the context it was built with.
 */
package uk.co.zenmezo.ac.service;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class LocationSettingsListener implements DialogInterface.OnClickListener
{
  final Context context;

  LocationSettingsListener(Context context)
  {
    this.context = context;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
  }
}
