/*
 * AsyncTask that downloads the wood characteristic list and merges it into the assortment cache.
 * Each item of a 200 reply becomes a visible Choice with its code, label and any optional type,
 * quality, length, density and bounds. Local assortments whose id is absent from the reply are
 * kept but marked hidden, and the combined list, server items first, is saved. A failed request,
 * another status or a malformed body skips the save.
 */
package app.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.bugsnag.android.Bugsnag;

import java.util.ArrayList;
import java.util.List;

import app.geometry.Choice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.content.BaseComponentHolder;
import app.database.AssortmentCache;
import app.util.Logger;

public class WoodCharacteristicsTask extends AsyncTask<Void, Void, Void> {
    private Context appContext;
    private Runnable onFinished;

    public WoodCharacteristicsTask(Context context) {
        // Only the application context is kept, so an Activity passed in is not retained by the
        // task.
        this.appContext = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        String host = BaseComponentHolder.getComponent().getApiHost();
        // Runs on the executor thread through doInBackground and blocks it until the reply or a
        // timeout.
        HttpResponse response = new HttpRequests().request(appContext, host, "/wood_characteristics", HttpRequests.HttpMethod.GET, HttpRequests.NetworkMode.SYNC, null, true);

        // Stays null unless the reply parsed as an array; after a JSON error partway through the
        // list, the count logged below covers only the items parsed so far.
        List<Choice> remote = null;
        try {
            if (response.isSuccess() && response.getCode() == 200) {
                JSONArray items = new JSONArray(response.getBody());
                remote = new ArrayList<>();

                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    Choice choice = new Choice();
                    choice.setCode(item.getInt("id"));
                    choice.setLabel(item.getString("name"));
                    // Each optional field is set only when present and not JSON null, so absent
                    // fields keep the Choice defaults.
                    if (item.has("wood_type_id") && !item.isNull("wood_type_id"))
                        choice.setTimberType(item.getInt("wood_type_id"));
                    if (item.has("wood_quality_id") && !item.isNull("wood_quality_id"))
                        choice.setWoodQualityId(item.getInt("wood_quality_id"));
                    if (item.has("log_length") && !item.isNull("log_length"))
                        choice.setLogLength((float) (item.getInt("log_length")) / 100);
                    // Every server item is stored with hidden false; the flag set to true marks
                    // local-only entries below.
                    choice.setHidden(false);
                    if(item.has("weight_density") && !item.isNull("weight_density")){
                        choice.setWeightDensity(item.getDouble("weight_density"));
                    }

                    if(item.has("min") && !item.isNull("min")){
                        choice.setMin(item.getDouble("min"));
                    }

                    if(item.has("max") && !item.isNull("max")){
                        choice.setMax(item.getDouble("max"));
                    }

                    remote.add(choice);
                }

                // Reached only after every item parsed, so the cache is never saved with a partial
                // server list.
                AssortmentCache assortmentCache = BaseComponentHolder.getComponent().getAssortmentCache();
                List<Choice> local = assortmentCache.getAssortments();

                // Local assortments missing from the server response are kept, but flagged
                List<Choice> disabled = new ArrayList<>();
                for (Choice localAssortment : local) {
                    boolean found = false;
                    for (Choice remoteAssortment : remote) {
                        // Nested loops compare ids, so the cost grows with local size times remote
                        // size; a local entry that matches is dropped, because the server item
                        // stands in its place.
                        if (localAssortment.getId() == remoteAssortment.getId()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // Entries absent from the response get hidden true, the opposite of
                        // server items, so readers can tell them apart.
                        localAssortment.setHidden(true);
                        disabled.add(localAssortment);
                    }
                }

                // Server items come first, then the hidden local ones.
                List<Choice> combined = new ArrayList<>();
                combined.addAll(remote);
                combined.addAll(disabled);

                assortmentCache.saveAssortments(combined);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Bugsnag.notify(e);
        }

        if (remote != null) {
            Logger.logTrace("Received " + remote.size() + " assortments");
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the main thread after doInBackground, and only when a callback is set.
        if (onFinished != null) {
            onFinished.run();
        }
    }
}
