/*
 * Passes fetched track info for one item to the owning Audio472668 screen; on error codes -3 or -1
 * it keeps the returned HTML in the owner's lastBadHtml field.
 */
package com.jalnobex.boda;

final class Audio472668$16 implements TrackInfoFetcher.Listener {
    final Audio472668 owner;
    final AudioItem item;

    Audio472668$16(Audio472668 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
