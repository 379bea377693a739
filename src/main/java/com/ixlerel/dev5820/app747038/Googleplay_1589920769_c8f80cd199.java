package com.ixlerel.dev5820.app747038;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1589920769_c8f80cd199 {
    public void runIntent(Context context) {
        String value = context.getApplicationContext().getResources().getString(R.string.Googleplay_1589920769_c8f80cd199_sublink);

        if (MarketUtils.isAmazon()) {
            String amazonId = MarketUtils.getMarketId(value);
            // An empty id means no usable Amazon id, so a toast is shown instead.
            if (amazonId.length() > 0) {
                String amazonUrl = "amzn://apps/" + amazonId;
                String httpsUrl = "http://www.amazon.com/gp/mas/dl/" + amazonId;
                // The store scheme URL is passed first and the web URL second.
                MarketUtils.openUrl(context, amazonUrl, httpsUrl);
                EventTracker.logEvent("Market", amazonUrl, null);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isSamsung()) {
            String samsungId = MarketUtils.getSamsungMarketUrl(context, value);
            // Unlike the Amazon branch, a missing Samsung URL shows no toast.
            if (samsungId != null && !samsungId.equals("")) {
                MarketUtils.openUrl(context, samsungId, samsungId);
                EventTracker.logEvent("Market", samsungId, null);
            }
        } else {
            String gpUrl = "market://" + value;
            String otherMarketId = null;
            if (value.startsWith("details?") || value.startsWith("developer?")) {
                otherMarketId = "http://play.google.com/store/apps/" + value;
            } else if (value.startsWith("dev?")){
                otherMarketId = "https://play.google.com/store/apps/" + value;
            } else {
                otherMarketId = "http://play.google.com/store/" + value;
            }
            MarketUtils.openUrl(context, gpUrl, otherMarketId);

            EventTracker.logEvent("Market", gpUrl, null);
        }

    }
}
