package nl.lorbevex.pocket.util;

import android.location.Location;

public class LocationUtil {
    /**
     * 120000 milliseconds.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /** Determines whether one Location reading is better than the current Location fix
      * @param location  The new Location that you want to evaluate
      * @param currentBestLocation  The current Location fix, to which you want to compare the new one
      */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        final boolean res;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            res = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // A difference of exactly two minutes counts as neither significantly newer nor older
            // and goes on to the accuracy checks.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                res = true;
            // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                res = false;
            } else { // Check whether the new location fix is more or less accurate
                // Accuracy is a radius in metres, so smaller is better. The cast truncates: a
                // difference of 0.6 becomes 0 and counts as equally accurate.
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // Above 200 metres worse, a newer fix from the same provider is still rejected.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    res = true;
                } else if (isNewer && !isLessAccurate) {
                    res = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    res = true;
                } else {
                    res = false;
                }
            }
        }

        return res;
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
