package app.sync;

import android.content.Context;
import android.os.AsyncTask;

/**
 * The sync step that SyncController queues between the device info and the wood
 * characteristics. Nothing of it is left in the app but its call (the name is a decompiler's,
 * taken from an unrelated dialog listener), and no endpoint, table or setting points at what it
 * fetched, so it does no work and the steps after it run as they would.
 */
public class ChoiceClickListener extends AsyncTask<Void, Void, Void> {
    public ChoiceClickListener(Context context) {
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }
}
