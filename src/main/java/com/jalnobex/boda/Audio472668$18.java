/*
 * Runnable that shows the track-info dialog for an item with only its title and description,
 * leaving artist, album, year and Shoutcast empty, after closing the progress dialog.
 */
package com.jalnobex.boda;

final class Audio472668$18 implements Runnable {
    final Audio472668 owner;
    final AudioItem item;

    Audio472668$18(Audio472668 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio472668.DIALOG_GETTING_TRACK_INFO);
        Audio472668.onClearTrackInfo(this.owner);
        // Here onTrackInfoReady runs before the fields are set, while the Shoutcast listener calls
        // it after setting them.
        Audio472668.onTrackInfoReady(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio472668.onResetTrackInfoOverlayPosition(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio472668.DIALOG_AUDIO_TRACK_INFO);
    }
}
