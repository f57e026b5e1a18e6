/*
 * Mirrors the pending payments from the database into a private SharedPreferences file, so
 * incoming SMS text can be matched to a payment without a query. rebuild writes a count and, for
 * each index i, the payment id and its confirm, error, opt-in and pattern strings under keys
 * ending in i; the readers build arrays of length count from those keys. confirm, reportError and
 * setOptin find the index whose stored string equals the SMS body, load that payment by its id and
 * update it. Readers see only what the last rebuild wrote.
 */
package payment.lib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import mobilepay.lib.DatabaseHelper;
import mobilepay.lib.Log2;
import mobilepay.lib.PrefsEditor;

public class PendingPaymentQueue
{
    private Context context;

    public PendingPaymentQueue(final Context con)
    {
        context = con;
    }

    /**
     * This is read from the stored count, not from the database, so it reflects the last rebuild.
     */
    public int getPendingCount()
    {
        SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", context.MODE_PRIVATE);
        return prefs.getInt("count", 0);
    }

    public String[] getConfirmMessages()
    {
        return readPrefs("confirm");
    }

    public String[] getErrorMessages()
    {
        return readPrefs("error");
    }

    public String[] getConfirmPatterns()
    {
        return readPrefs("confirm_pattern");
    }

    public String[] getFailedPatterns()
    {
        return readPrefs("failed_pattern");
    }

    public String[] getOptinMessages()
    {
        return readPrefs("optin");
    }

    public Message[] getPendingPayments()
    {
        SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", context.MODE_PRIVATE);
        // Each slot is filled by findById with the id stored for that index, and -1 is the key
        // used when an id is missing.
        Message[] messages = new Message[prefs.getInt("count", 0)];
        if(messages.length > 0)
        {
            SQLiteDatabase db = DatabaseHelper.getInstance(context.getApplicationContext()).getDatabase();

            for(int i = 0; i < messages.length; ++i)
            {
                messages[i] = Message.findById(db, prefs.getLong("id" + i, -1));
            }
            DatabaseHelper.getInstance(context).close();
        }
        return messages;
    }

    // create preference store of payment details
    public void rebuild()
    {
        // The pending list is read and the database closed before any preference is written.
        SQLiteDatabase db = DatabaseHelper.getInstance(context.getApplicationContext()).getDatabase();
        List<Message> pendingDbItems = Message.findPending(db);
        Log2.Logger.debug("Rebuilding PendingPaymentQueue - " + pendingDbItems.size() + " payments pending.");
        DatabaseHelper.getInstance(context.getApplicationContext()).close();

        SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", context.MODE_PRIVATE);
        SharedPreferences.Editor prefEd = prefs.edit();
        // Clearing first removes keys left from an earlier, longer list, so indexes at or above
        // the new count keep no old values.
        prefEd.clear();
        prefEd.putInt("count", pendingDbItems.size());
        for (int i = 0; i < pendingDbItems.size(); i++)
        {
            final Message msg = (Message) pendingDbItems.get(i);

            prefEd.putLong("id" + i, msg.getId());

            // The confirm and error slots hold the computed codes that findPayment compares
            // against whole SMS bodies.
            prefEd.putString("confirm" + i, msg.computeCode());
            prefEd.putString("error" + i, msg.computeExtendedCode());

            prefEd.putString("optin" + i, msg.getOptinMtPattern());
            prefEd.putString("confirm_pattern" + i, msg.getConfirmPattern());
            prefEd.putString("failed_pattern" + i, msg.getFailedPattern());
        }
        // Nothing is stored until this save, so readers keep seeing the previous data until then.
        PrefsEditor.save(prefEd);
    }

    private String[] readPrefs(final String field)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", context.MODE_PRIVATE);
        // A missing key reads as null, so a slot that was never written gives a null entry and not
        // an exception.
        String[] values = new String[prefs.getInt("count", 0)];
        for(int i = 0; i < values.length; ++i)
        {
            values[i] = prefs.getString(field + i, null);
        }
        return values;
    }

    public void reportError(final String errMessage)
    {
        Message error = findPayment(errMessage, "error");
        updateStatus(error, 3);
    }

    public void setOptin(final String optinMessage, final String responseMessage)
    {
        Message optin = findPayment(optinMessage, "optin");
        optin.sendOptin(responseMessage);
        optin.save(DatabaseHelper.getInstance(context.getApplicationContext()).getDatabase());
        DatabaseHelper.getInstance(context).close();
    }

    /**
     * Returns the payment whose stored string under prefix equals smsBody exactly, and the lowest
     * matching index wins when several are equal. An empty or null body, or no match, returns
     * null. Example: the body "ABC" matching the stored "confirm1" loads the payment saved under
     * "id1".
     */
    private Message findPayment(final String smsBody, final String prefix)
    {
        if (TextUtils.isEmpty(smsBody))
        {
            return null;
        }

        String[] errors = readPrefs(prefix);

        int valIndex = -1;

        for (int i = 0; i < errors.length; ++i)
        {
            if (smsBody.equals(errors[i]))
            {
                valIndex = i;
                break;
            }
        }

        if (valIndex < 0)
        {
            return null;
        }

        SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", context.MODE_PRIVATE);
        long errorId = prefs.getLong("id" + valIndex, -1);
        Message error = Message.findById(DatabaseHelper.getInstance(context.getApplicationContext()).getDatabase(), errorId);
        DatabaseHelper.getInstance(context).close();
        return error;
    }

    public void confirm(final String smsBody)
    {
        Message confirmation = findPayment(smsBody, "confirm");
        // updateStatus ignores a null message, so an unmatched body changes nothing.
        updateStatus(confirmation, 2);
    }

    private void updateStatus(final Message message, final int status)
    {
        if (message != null)
        {
            Log2.Logger.debug("Payment #" + message.getId() + " status changed to " + status);
            // The new status is saved to the database before it is broadcast.
            SQLiteDatabase db = DatabaseHelper.getInstance(context.getApplicationContext()).getDatabase();
            message.setBillingStatus(status);
            message.save(db);
            message.broadcastStatus(context);
            DatabaseHelper.getInstance(context.getApplicationContext()).close();
        }
    }
}
