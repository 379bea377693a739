/*
 * Opens a store link taken from a string resource in the store MarketUtils reports (Amazon,
 * Samsung or Google Play), passing both an app link and a web fallback, then logs the opened URL
 * with EventTracker.
 */
package com.ixlerel.dev5820.app747038;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1589920769_c8f80cd199 {
    public void runIntent(Context context) {
        String value = context.getApplicationContext().getResources().getString(R.string.Googleplay_1589920769_c8f80cd199_sublink);

        if (MarketUtils.isAmazon()) {
            String amazonId = MarketUtils.getMarketId(value);
            // An empty market id produces a toast instead of a link.
            if (amazonId.length() > 0) {
                String amazonUrl = "amzn://apps/" + amazonId;
                String webUrl = "http://www.amazon.com/gp/mas/dl/" + amazonId;
                MarketUtils.openUrl(context, amazonUrl, webUrl);
                EventTracker.logEvent("Market", amazonUrl, null);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isSamsung()) {
            String samsungUrl = MarketUtils.getSamsungMarketUrl(context, value);
            // A null or empty Samsung URL does nothing, with no toast and no log entry.
            if (samsungUrl != null && !samsungUrl.equals("")) {
                MarketUtils.openUrl(context, samsungUrl, samsungUrl);
                EventTracker.logEvent("Market", samsungUrl, null);
            }
        } else {
            String gpUrl = "market://" + value;
            String webUrl;
            if (value.startsWith("details?") || value.startsWith("developer?")) {
                webUrl = "http://play.google.com/store/apps/" + value;
            } else if (value.startsWith("dev?")){
                webUrl = "https://play.google.com/store/apps/" + value;
            } else {
                webUrl = "http://play.google.com/store/" + value;
            }
            MarketUtils.openUrl(context, gpUrl, webUrl);

            EventTracker.logEvent("Market", gpUrl, null);
        }

    }
}
