package com.jalnobex.boda;

import android.widget.Toast;

final class Audio472668$19 implements Runnable {
    final Audio472668 owner;

    Audio472668$19(Audio472668 owner) {
        this.owner = owner;
    }

    /**
     * Closes dialog 3 and reports the failure with a long toast.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
