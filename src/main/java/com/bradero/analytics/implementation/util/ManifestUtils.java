package com.bradero.analytics.implementation.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class ManifestUtils
{
  /**
   * Check manifest permissions.
   *
   * @param context
   *          the application context.
   * @param permissions
   *          the permissions to check in manifest file.
   * @return true if all permissions granted, false - otherwise.
   */
  public static boolean isGrantedPermissions( final Context context, final String ... permissions )
  {
    // A null context throws. With no permissions given, the loop is skipped and the result is
    // true.
    if ( context == null )
    {
      throw new IllegalArgumentException( "Context is null" );
    }
    for ( final String permission : permissions )
    {
      // This passes if either the calling IPC process or this package holds the permission.
      if ( context.checkCallingOrSelfPermission( permission ) != PackageManager.PERMISSION_GRANTED )
      {
        return false;
      }
    }

    return true;
  }

  public static String manifestPermissionTag( final String permission )
  {
    // Builds the manifest line to show in messages about a missing permission.
    return String.format( "<uses-permission android:name=\"%s\" />", permission );
  }
}
