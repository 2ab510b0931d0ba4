/*
 * Takes a start and a destination, turns them into coordinates and a distance through
 * PocketServiceClient on a background task, and shows the result. When the current-location box is
 * checked, the from field is disabled and location updates from every enabled provider feed
 * mLocation. mLocation keeps the best fix seen, as judged by LocationUtil.isBetterLocation.
 * Updates stop on pause or uncheck and restart on resume. Use distance is enabled only after a
 * successful calculation and returns mDistance to the caller with RESULT_OK.
 */
package nl.lorbevex.pocket.expenses;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.IOException;

import nl.lorbevex.pocket.BaseActivity;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.net.PocketServiceClient;
import nl.lorbevex.pocket.net.PocketServiceClient.GeocodeResponse;
import nl.lorbevex.pocket.util.LocationUtil;
import nl.lorbevex.pocket.widget.LabelValueEditText;

/**
 * Measures the distance between two addresses, or between the current position and an address,
 * through the web service, and returns it as the float extra "distance".
 */
public class CalculateDistanceActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, LocationListener {

    private static final String TAG = "CalculateDistanceActivity";

    private LocationManager mLocationManager;
    /** Best position seen while the current location is used; null until a fix arrives. */
    private Location mLocation;
    private CheckBox mCurrentLocation;
    private LabelValueEditText mFrom;
    private LabelValueEditText mTo;
    private TextView mDistanceView;
    private View mUseDistance;
    /**
     * Set only when a calculation gives a value of 0 or more. It is the value Use distance
     * returns.
     */
    private float mDistance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView for the window feature to take effect.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.calculate_distance);
        setTitle(R.string.distance_title);
        // Hidden until a calculation starts.
        getSherlock().setProgressBarIndeterminateVisibility(false);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mCurrentLocation = (CheckBox) findViewById(R.id.current_location);
        mFrom = (LabelValueEditText) findViewById(R.id.from);
        mTo = (LabelValueEditText) findViewById(R.id.to);
        mDistanceView = (TextView) findViewById(R.id.distance);
        mUseDistance = findViewById(R.id.use_distance);

        mCurrentLocation.setOnCheckedChangeListener(this);
        findViewById(R.id.calculate).setOnClickListener(this);
        mUseDistance.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCurrentLocation.isChecked()) {
            // The checkbox stays checked across a pause, so updates removed in onPause are
            // requested again here.
            startLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops location updates while the screen is not in front.
        mLocationManager.removeUpdates(this);
    }

    /**
     * Up returns to the expense being edited instead of the dashboard.
     */
    @Override
    protected void showDashboard() {
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The typed from address is ignored while the current location is used.
        mFrom.getEditText().setEnabled(!isChecked);
        if (isChecked) {
            startLocationUpdates();
        } else {
            mLocationManager.removeUpdates(this);
        }
    }

    private void startLocationUpdates() {
        for (String provider : mLocationManager.getProviders(true)) {
            // Seeds mLocation with each provider's cached fix, so a calculation can run before a
            // new fix arrives.
            Location last = mLocationManager.getLastKnownLocation(provider);
            if (last != null) {
                onLocationChanged(last);
            }
            // Zero time and distance intervals ask for every update the provider gives.
            mLocationManager.requestLocationUpdates(provider, 0, 0, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The new fix replaces mLocation only when LocationUtil.isBetterLocation prefers it. The
        // first fix is compared with null.
        if (LocationUtil.isBetterLocation(location, mLocation)) {
            mLocation = location;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onClick(View v) {
        // Every other click registered here comes from the calculate button.
        if (v == mUseDistance) {
            Intent data = new Intent();
            data.putExtra("distance", mDistance);
            setResult(RESULT_OK, data);
            finish();
        } else {
            calculate();
        }
    }

    private void calculate() {
        // Views are read on the main thread before the task starts. mLocation is copied, so fixes
        // arriving during the calculation do not change the position in use.
        final boolean useLocation = mCurrentLocation.isChecked();
        final Location location = mLocation;
        final String from = mFrom.getEditText().getText().toString();
        final String to = mTo.getEditText().getText().toString();

        new AsyncTask<Void, Void, Float>() {
            @Override
            protected void onPreExecute() {
                getSherlock().setProgressBarIndeterminateVisibility(true);
                // Disabled until this run succeeds, so an earlier distance cannot be returned
                // while a new one is being computed.
                mUseDistance.setEnabled(false);
                mDistanceView.setText(null);
            }

            @Override
            protected Float doInBackground(Void... params) {
                // Stays -1 without a client (demo mode), a position or a geocoded address.
                float distance = -1;
                PocketServiceClient client = PocketServiceClient.create(getApplicationContext());
                // When the box is checked but no fix exists yet, no request is made and the error
                // is shown.
                if (client != null && (!useLocation || location != null)) {
                    try {
                        GeocodeResponse start;
                        if (useLocation) {
                            // The current position serves as the start without geocoding.
                            start = new GeocodeResponse();
                            start.latitude = (float) location.getLatitude();
                            start.longitude = (float) location.getLongitude();
                        } else {
                            start = client.geocode(from);
                        }
                        GeocodeResponse destination = client.geocode(to);
                        if (start != null && destination != null) {
                            // A null result from either geocode leaves the distance at -1.
                            distance = (float) client.calculateDistance(start.latitude, start.longitude,
                                    destination.latitude, destination.longitude);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error calculating distance", e);
                    }
                }
                return distance;
            }

            @Override
            protected void onPostExecute(Float distance) {
                getSherlock().setProgressBarIndeterminateVisibility(false);
                // A negative value covers every failure: no client, no fix, no geocode result or
                // an IOException. Use distance stays disabled in that case.
                if (distance < 0) {
                    mDistanceView.setText(R.string.distance_error);
                } else {
                    mDistance = distance;
                    // Example: 12.5 is formatted into the distance_km string and becomes the value
                    // Use distance returns.
                    mDistanceView.setText(getString(R.string.distance_km, distance));
                    mUseDistance.setEnabled(true);
                }
            }
        }.execute();
    }
}
