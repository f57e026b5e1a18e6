/*
 * Relays the result of a remote service-config fetch to the owning ServiceFetcher's listener, and
 * on failure tries stored data before giving up. A success is passed on directly, and a
 * ServiceException whose code is in a fixed set is passed on as is. Any other failure goes to
 * ConfigLoader, and a ConfigLoader error with code 4 goes on to OfflineConfigLoader as the last
 * attempt. fetcher.listener is read again at each dispatch, so the listener that is called is the
 * one set on the fetcher at that moment.
 */
package payment.lib.model;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mp.Analytics;
import mobilepay.lib.Log2;
import mobilepay.lib.MsisdnProvider;
import mobilepay.lib.ServiceException;

class FetchFailureHandler implements ServiceFetcher.FetchListener
{
	/**
	 * These fields are captured so that the fallback loaders are built with the same service,
	 * secret and operator the original fetch used.
	 */
	final ServiceFetcher fetcher;
	final Context context;
	final String secret;
	final String serviceId;
	final MsisdnProvider.OperatorInfo operatorInfo;

	FetchFailureHandler( ServiceFetcher fet, Context con, String servId, String sec, MsisdnProvider.OperatorInfo oInfo )
	{
		fetcher = fet;
		context = con;
		serviceId = servId;
		secret = sec;
		operatorInfo = oInfo;
	}

	@Override
    public void onFetchSuccess( ServiceConfig result )
	{
		if( fetcher.listener != null )
			fetcher.listener.onFetchSuccess( result );
	}

	@Override
    public void onFetchFailure(IOException exception)
	{
		// With no listener there is nobody to receive a result, so no fallback loader is tried.
		if( fetcher.listener == null )
			return;

		if( exception instanceof ServiceException )
		{
			final int err = ((ServiceException)exception).getCode();
			// Codes in this list reach the listener with no fallback. Any other ServiceException
			// code falls through to the stored-bundle attempt below; for example, code 4 from the
			// fetch itself is not listed and goes on to ConfigLoader.
			if( err == -9 ||
		        err == 51 ||
		        err == 1  ||
                err == 2  ||
                err == 3  ||
                err == 5  ||
                err == 6  ||
                err == 7  ||
                err == 31 ||
                err == 32 ||
                err == 71 ||
                err == 72 )
            {
                fetcher.listener.onFetchFailure(exception);
                return;
            }
        }
        else
        {
            // Only failures that are not a ServiceException are sent to analytics and the error
            // log. A ServiceException with an unlisted code falls through without logging.
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("Exception", exception.getClass().toString());
            Analytics.logEvent("Fetching failed (not FortumoException)", parameters);
            Log2.Logger.error("onServiceFetchFailure: " + exception.getClass().toString());
        }

        // fall back to a previously stored bundle
        final ConfigLoader loader = new ConfigLoader(context, serviceId, secret, operatorInfo);
        try
		{
            ServiceConfig response = loader.load();
            // This event is logged before the null check, so it is recorded even when load returns
            // null.
            Analytics.logEvent("Fetching failed, using stored bundle");
            // When load returns null, this path makes no listener callback at all.
            if (response != null)
            {
                // In dcb modes 1 and 4 a stored bundle is not used without a network, so the
                // listener gets a -74 failure instead of the bundle.
                if ((response.getDcbMode() == 1 || response.getDcbMode() == 4) && !MsisdnProvider.hasNetwork(context))
                {
                    fetcher.listener.onFetchFailure(new ServiceException(true, -74,
                            "An internet connection is required to do the payment."));
                }
                else
                {
                    fetcher.listener.onFetchSuccess(response);
                }
            }
        }
        catch( final ServiceException e )
        {
            // A loader error other than code 4 ends the chain, and only code 4 moves on to the
            // offline bundle.
            if (e.getCode() != 4)
            {
                if (fetcher.listener != null)
                {
                    fetcher.listener.onFetchFailure(e);
                }
            }
            else
            {
                // fall back to the offline bundle
                try
                {
                    final OfflineConfigLoader offlineHandler = new OfflineConfigLoader(context, serviceId, secret);
                    ServiceConfig offlineResponse = offlineHandler.loadOffline(operatorInfo);
                    if (offlineResponse != null)
                    {
                        if (fetcher.listener != null)
                        {
                            fetcher.listener.onFetchSuccess(offlineResponse);
                        }
                    }
                    else
                    {
                        // A null offline result clears the offline store before -2 is reported, so
                        // a later attempt does not read the same data again.
                        offlineHandler.deleteOffline();
                        if (fetcher.listener != null)
                        {
                            fetcher.listener.onFetchFailure(new ServiceException(true, -2,
                                    "Offline xml is not valid or does not exist."));
                        }
                    }
                }
                catch (final ServiceException offlineError)
                {
                    if (fetcher.listener != null)
                    {
                        fetcher.listener.onFetchFailure(offlineError);
                    }
                }
            }
        }
    }
}
