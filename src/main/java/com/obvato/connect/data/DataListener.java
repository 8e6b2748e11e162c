package com.obvato.connect.data;

import android.location.Location;

/**
 * Callbacks for location, speed, heading and provider changes.
 */
public interface DataListener {
  //Location provider states.
  public static enum ProviderStatus {
    NO_PROVIDER,
    NETWORK_DISABLED,
    NETWORK_ENABLED,
    GPS_ENABLED,
    GPS_DIABLED
  }

  // Listener for a location update
  //Param @Location
  public void onCurrentLocationUpdate(Location location);

  // Listener for a speed update
  //Param @float
  public void onSpeedUpdate(float speed);

  // Listener for a change in an Azimuth orientation
  //Param @float
  public void onAzimuthUpdate(float orientation);

  // Listener for a change in the Location Provider status
  //Param @ProviderStatus
  public void onLocationProviderChanged(ProviderStatus status);
}
