package com.ixlerel.dev5820.app747038;

/**
 * Playlist lookup callback that keeps the player and item it was created for.
 */
final class Audioplayer_1589846249_c88643ee22$16 implements Lookup.PlaylistListener {
    final Audioplayer_1589846249_c88643ee22 player;
    final AudioItem um;

    Audioplayer_1589846249_c88643ee22$16(Audioplayer_1589846249_c88643ee22 pobjAudioPlayer, AudioItem pobjItem) {
        this.player = pobjAudioPlayer;
        this.um = pobjItem;
    }

    @Override
    public void onResult(LookupResult pobjResult) {
        this.player.showTrackInfo(this.um, pobjResult);
    }

    @Override
    public void onError(String pmsg, int pintErrorCode) {
        // Only codes -3 and -1 store the message in lastBadHtml; $19 then reports every error.
        if (pintErrorCode == -3) {
            this.player.lastBadHtml = pmsg;
        }
        else if (pintErrorCode == -1) {
            this.player.lastBadHtml = pmsg;
        }
        this.player.runOnUiThread(new Audioplayer_1589846249_c88643ee22$19(this.player));
    }

}
