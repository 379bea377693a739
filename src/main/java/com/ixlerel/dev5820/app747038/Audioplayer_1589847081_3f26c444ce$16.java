package com.ixlerel.dev5820.app747038;

/**
 * Receives the track info lookup result for item.
 */
final class Audioplayer_1589847081_3f26c444ce$16 implements Lookup.PlaylistListener {

    final AudioItem item;

    final Audioplayer_1589847081_3f26c444ce this$0;

    Audioplayer_1589847081_3f26c444ce$16(Audioplayer_1589847081_3f26c444ce this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult result) {
        this$0.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned html; $19 then reports every error.
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = html;
        }
        this$0.runOnUiThread(new Audioplayer_1589847081_3f26c444ce$19(this$0));
    }

}
