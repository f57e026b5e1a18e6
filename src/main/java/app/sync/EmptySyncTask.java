package app.sync;

import android.content.Context;
import android.os.AsyncTask;

/**
 * The sync step that SyncController queues between the device info and the wood
 * characteristics. No endpoint, table or setting is left for it to fetch, so it does no work and
 * the steps after it run as they would.
 */
public class EmptySyncTask extends AsyncTask<Void, Void, Void> {
    /**
     * The context is accepted but not stored.
     */
    public EmptySyncTask(Context context) {
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Finishes at once, with no result and no side effect.
        return null;
    }
}
