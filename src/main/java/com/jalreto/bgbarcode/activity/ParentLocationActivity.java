package com.jalreto.bgbarcode.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.jalreto.bgbarcode.constants.Constants;
import com.jalreto.bgbarcode.util.RequestPermissionsBus;
import com.jalreto.bgbarcode.util.RequestPermissionsEvent;
import com.jalreto.bgbarcode.util.Util;

public class ParentLocationActivity extends FragmentActivity
{
    /**
     * 2 × 60 × 1000 = 120000 ms is the age gap at which one fix overrides another. TEN_SECONDS is
     * 10000 ms.
     */
    protected static final int TWO_MINUTES = 1000 * 60 * 2;
    protected static final int TEN_METERS = 10;
    protected static final int TEN_SECONDS = 1000 * 10;

    private LocationManager gpsManager;
    private LocationManager networkManager;
    private LocationListener gpsListener;
    private LocationListener networkListener;

    private Location currentLocation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both fields hold the same system LocationManager. The separate listeners let each
        // provider's registration be removed on its own.
        gpsManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        networkManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        gpsListener = new MyLocationListener();
        networkListener = new MyLocationListener();

        // When this returns true, no updates are registered here; onRequestPermissionsResult
        // registers them once the location request is granted.
        if (Util.askForPermission(ParentLocationActivity.this,
                Constants.REQUEST_PERMISSION_LOCATION_FINE_COARSE,
                Constants.PERMISSIONS_FINE_LOCATION)) {
            return;
        }
        requestLocationUpdates();
    }

    private void requestLocationUpdates() {
        // Updates are asked for at most every 10 s and after 10 m of movement, from GPS and
        // network alike.
        gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TEN_SECONDS, TEN_METERS, gpsListener);
        networkManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TEN_SECONDS, TEN_METERS, networkListener);
    }

    /** Hands each result on to the fragments that asked through Util.askForPermission. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.REQUEST_PERMISSION_LOCATION_FINE_COARSE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestLocationUpdates();
        }
        RequestPermissionsBus.getInstance().postQueue(new RequestPermissionsEvent(requestCode, permissions, grantResults));
    }

    /** Updates removed in onPause start again, once location may be used. */
    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Constants.PERMISSIONS_FINE_LOCATION[0]) == PackageManager.PERMISSION_GRANTED)
            requestLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();

        removeLocationListenerUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();

        removeLocationListenerUpdates();
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     * @return The better Location object based on recency and accuracy.
     */
    protected Location getBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return location;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return location;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return currentBestLocation;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // Example: 250 m against 30 m gives 220, so the new fix is rejected even when it is newer
        // and from the same provider.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return location;
        } else if (isNewer && !isLessAccurate) {
            return location;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return location;
        }
        return currentBestLocation;
    }

    /** Checks whether two providers are the same */
    protected boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    protected void removeLocationListenerUpdates() {
        try {
            gpsManager.removeUpdates(gpsListener);
            networkManager.removeUpdates(networkListener);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(Location currentLocation) {
        if (this.currentLocation != null) {
            // location must not be null once a fix is stored, because getBetterLocation reads it
            // without a check.
            this.currentLocation = getBetterLocation(currentLocation, this.currentLocation);
        } else {
            this.currentLocation = currentLocation;
        }
    }

    /**
     * Fixes from both providers feed the same currentLocation, and the better of the two is kept.
     */
    private class MyLocationListener implements LocationListener
    {

        @Override
        public void onLocationChanged(Location location) {
            setCurrentLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }

}
