/*
 * Starts fetching a service config and reports the result to one FetchListener. In airplane mode
 * it fails at once. It returns a Widget response directly when Widget is enabled and the device is
 * on non-roaming mobile data. Otherwise it hands the network fetch to CachingBundleServicePoller,
 * with a FetchFailureHandler that applies the fallbacks.
 */
package payment.lib.model;

import android.content.Context;

import java.io.IOException;

import mobilepay.lib.CachingBundleServicePoller;
import mobilepay.lib.Log2;
import mobilepay.lib.MsisdnProvider;
import mobilepay.lib.ServiceException;

public class ServiceFetcher implements Fetcher
{
	
	/**
	 * Package-visible so that FetchFailureHandler can reach it; setListener has to be called
	 * before fetch.
	 */
	FetchListener listener;

	public interface FetchListener
	{
		public void onFetchSuccess( ServiceConfig result );
		public void onFetchFailure( IOException e );
	}

	@Override
	public void setListener( FetchListener hdl )
	{
		listener = hdl;
	}

	@Override
    public void fetch( Context context, String serviceId, String secret )
	{
		if(listener == null)
		{
			Log2.Logger.error("ServiceFetcher without listener!");
			return;
		}

		if (MsisdnProvider.isAirplaneMode(context))
        {
            listener.onFetchFailure(new ServiceException(true, -72, "Airplane mode is enabled."));
            return;
        }

        // This shortcut applies only on mobile data, meaning a network is present, it is not Wi-Fi
        // and the device is not roaming.
        if( Widget.enabled && !MsisdnProvider.isWifi( context )
                           && MsisdnProvider.hasNetwork( context )
                           && !MsisdnProvider.isRoaming(context) )
		{
			listener.onFetchSuccess( Widget.response( serviceId, secret ) );
			return;
		}

        final MsisdnProvider.OperatorInfo operatorInfo = MsisdnProvider.getOperatorInfo( context );
        final CachingBundleServicePoller pol = new CachingBundleServicePoller( context );
		final FetchFailureHandler hdl = new FetchFailureHandler(this, context, serviceId, secret, operatorInfo);
		pol.fetchBundle( hdl, serviceId, secret, operatorInfo );
	}
}
