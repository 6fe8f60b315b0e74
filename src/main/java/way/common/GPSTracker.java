/*
 * Takes one snapshot of the phone's position, in the constructor. It checks the fine-location
 * permission, then tries the GPS provider and then the network provider. The getters only read
 * what the constructor stored, and nothing listens for updates, so a caller builds a new instance
 * whenever it wants a fresh reading. showSettingsAlert does not use that state and only needs a
 * context that can show a dialog.
 */
package way.common;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Reads the phone's last known position from the first enabled provider that has one. Without
 * the location permission, or with every provider off, it can't get a location.
 */
public class GPSTracker {

    private final Context mContext;
    private boolean canGetLocation;
    private Location location;

    public GPSTracker(Context context) {
        this.mContext = context;
        // Without the permission the constructor stops here, so canGetLocation stays false,
        // location stays null, and both getters return 0.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is tried before network, so when both providers are enabled and both have a fix, the
        // GPS fix is the one kept.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // Set for any enabled provider, even one whose last known location is null. True
                // therefore does not promise a position, and the getters may still return 0.
                canGetLocation = true;
                // Only the first non-null fix is kept; a later provider can fill the gap but never
                // replaces an earlier reading.
                if (location == null) {
                    location = locationManager.getLastKnownLocation(provider);
                }
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    /** 0 when no provider has a position yet. */
    public double getLatitude() {
        // A missing fix and a real position on the equator both give 0 here, and the caller cannot
        // tell them apart.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    /**
     * Offers to open the location settings.
     */
    public void showSettingsAlert() {
        // Building an AlertDialog needs a context that can host a window, such as an Activity.
        new AlertDialog.Builder(mContext)
                .setTitle("Location is off")
                .setMessage("Turn on location to find places near you. Open the settings?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }
}
