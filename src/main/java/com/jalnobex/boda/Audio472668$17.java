/*
 * Receives Shoutcast track info for one item and copies it into the owner's track-info fields,
 * using empty strings when the info is null, then shows the track-info dialog.
 */
package com.jalnobex.boda;

final class Audio472668$17 implements ShoutcastTrackInfoListener {
    final Audio472668 owner;
    final AudioItem item;

    Audio472668$17(Audio472668 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastTrackInfo(ShoutcastTrackInfo shoutcastTrackInfo) {
        // The progress dialog is closed and the fields are cleared first, so the info dialog opens
        // only after every track-info field is set.
        this.owner.removeDialog(Audio472668.DIALOG_GETTING_TRACK_INFO);
        Audio472668.onClearTrackInfo(this.owner);
        // Title and description always come from the item, never from the fetched info.
        this.owner.trackInfoTitle = this.item.title;
        if (shoutcastTrackInfo != null) {
            this.owner.trackInfoArtist = shoutcastTrackInfo.artist;
            this.owner.trackInfoAlbum = shoutcastTrackInfo.album;
            this.owner.trackInfoYear = shoutcastTrackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is set to empty on both paths.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio472668.onResetTrackInfoOverlayPosition(this.owner);
        this.owner.showingTrackInfo = true;
        Audio472668.onTrackInfoReady(this.owner);
        this.owner.showDialog(Audio472668.DIALOG_AUDIO_TRACK_INFO);
    }
}
