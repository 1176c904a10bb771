package com.jalnobex.boda;

import android.widget.Toast;

final class Audio472668$19 implements Runnable {
    final Audio472668 owner;

    Audio472668$19(Audio472668 owner) {
        this.owner = owner;
    }

    /**
     * Closes the progress dialog and reports the failure with a long toast.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(Audio472668.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
