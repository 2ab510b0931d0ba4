/*
 * Creates one PocketSyncAdapter when the service starts and hands its binder to the sync framework
 * on each bind.
 */
package nl.lorbevex.pocket.content;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that hooks up the PocketSyncAdapter. 
 */
public class PocketSyncService extends Service {

    private static final String TAG = "PocketSyncService";
    
    private PocketSyncAdapter mSyncAdapter = null;
    
    @Override
    public void onCreate() {
        super.onCreate();
        mSyncAdapter = new PocketSyncAdapter(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Relies on onCreate having run, which the framework does before onBind.
        return mSyncAdapter.getSyncAdapterBinder();
    }


}
