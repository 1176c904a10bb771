/*
 * Background IntentService that loads, expands and saves playlists one request at a time on its
 * worker thread, driven by LOAD, EXPAND and SAVE action intents, while a CANCEL intent is handled
 * at once in onStartCommand. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so other components can poll progress through readStatus and the is*
 * helpers. Results go out as local broadcasts. The static currentPlaylist is the hand-off between
 * requests: LOAD and EXPAND replace it on success, and EXPAND and SAVE read it, so they need a
 * prior load or a call to setCurrentPlaylist.
 */
package com.jalnobex.boda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472668_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and stays the playlist that EXPAND and SAVE
     * work on.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy set its state to CANCELLED from the main
     * thread while the worker thread loads or saves with it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Builder of the current or last expansion, volatile for the same cross-thread cancellation.
     */
    private volatile Playlist.Builder expander;
    /**
     * Only set, never cleared in this class; once true, later LOAD and EXPAND requests on this
     * instance take their cancelled branches.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status; setStatus also persists it for readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio472668_PlaylistManager() {
        super("Audio472668_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file regardless of its age; without this
     * extra onHandleIntent would default to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.jalnobex.boda.Audio472668.PlaylistManager.action.LOAD", null, context, Audio472668_PlaylistManager.class);
        intent.putExtra("com.jalnobex.boda.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.jalnobex.boda.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded Playlist, or null when the file is missing, unreadable, stale, cancelled
     * or FAILED; status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, but is left as it was on
     * the cancelled or FAILED path.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // The clock is read before load, so the age is measured from when loading began.
                long nowMillis = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
                    // Example: with max age 86400000 and a file stamped 90000000 ms earlier, age
                    // 90000000 exceeds the max, giving STALE and null; a timestamp in the future
                    // gives a negative age, also STALE.
                    long ageMillis = nowMillis - this.playlistFile.timestampMillis;
                    // A non-positive max age accepts a saved playlist of any age
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        playlist = null;
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist reaches AudioService.onPlaylistLoaded;
                        // currentPlaylist itself is replaced later in onHandleIntent.
                        playlist = new Playlist(this.playlistFile, this, (byte) 0);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than a load error; this catch
                // must stay ahead of the IOException one, since FileNotFoundException is its
                // subclass.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        // Reads the private file that setStatus writes. If the stored name is not a
        // PlaylistStatus constant, valueOf throws IllegalArgumentException.
        SharedPreferences prefs = context.getSharedPreferences("com.jalnobex.boda.Audio472668.PlaylistManager", Context.MODE_PRIVATE);
        // With no stored STATUS key the result stays UNKNOWN, as before the service has handled
        // any request.
        if (prefs != null && prefs.contains("STATUS")) {
            readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    /**
     * The action and broadcast names in this class begin with this string; the extra keys do not,
     * since they lack the Audio472668 segment.
     */
    public static String getActionPrefix() {
        return "com.jalnobex.boda.Audio472668.PlaylistManager.";
    }

    /**
     * Lets callers set the playlist that EXPAND and SAVE read without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to a private app file and broadcasts PLAYLIST_SAVED; a null playlist, a
     * null or empty filename, or any write failure instead sets ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile != null) {
                try {
                    Playlist.PlaylistFile playlistFile = this.playlistFile;
                    playlistFile.state = Playlist.PlaylistFile.State.SAVING;
                    DataOutputStream dos = null;
                    try {
                        dos = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
                        playlistFile.write(dos);
                        playlistFile.state = Playlist.PlaylistFile.State.DONE;
                    } catch (IOException e) {
                        // Marked FAILED and rethrown so the outer catch reports the error; the
                        // finally block still runs first.
                        playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                        throw e;
                    } finally {
                        // dos stays null when openFileOutput throws, so there is nothing to close;
                        // an IOException from flush or close here also reaches the outer catch and
                        // gives ERROR_SAVING even after DONE.
                        if (dos != null) {
                            dos.flush();
                            dos.close();
                        }
                    }
                    // Reached only when writing, flushing and closing all succeeded.
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.jalnobex.boda.Audio472668.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.jalnobex.boda.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        } else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the is* helpers, which re-read preferences, see the new
     * status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.jalnobex.boda.Audio472668.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads this.status, so callers set the status first; filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jalnobex.boda.Audio472668.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.jalnobex.boda.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.jalnobex.boda.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.jalnobex.boda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so any ContextWrapper can call them
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any request is handled, and every broadcast below depends on this
        // instance.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; unfinished file work and expansion are cancelled
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null
                && (this.playlistFile.state == Playlist.PlaylistFile.State.LOADING
                || this.playlistFile.state == Playlist.PlaylistFile.State.SAVING)) {
            // loadPlaylist checks this through isCancelled once load returns.
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.Builder.State.PENDING
                || this.expander.state == Playlist.Builder.State.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on IntentService's single worker thread, one queued intent at a time; actions other
     * than LOAD, EXPAND and SAVE do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.jalnobex.boda.Audio472668.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename check, so isLoadingOrExpanding reports
                // true for the whole request.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.jalnobex.boda.PlaylistManager.extra.FILENAME");
                // A missing extra means one day; createLoadIntent passes 0, which turns the age
                // check off.
                long maxAgeMillis = intent.getLongExtra("com.jalnobex.boda.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Any of three signals counts as cancelled: the CANCEL flag, the file's state,
                    // or a cancelled builder, which may be left from an earlier EXPAND on this
                    // instance.
                    if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.jalnobex.boda.Audio472668.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // Set before sending, so a receiver calling getCurrentPlaylist
                                // already sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.jalnobex.boda.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.jalnobex.boda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // This carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the file reported FAILED.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.jalnobex.boda.Audio472668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            broadcastIntent.putExtra("com.jalnobex.boda.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.jalnobex.boda.PlaylistManager.extra.FILENAME", filename);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    // An empty or missing filename counts as an error, not a PLAYLIST_NOT_LOADED
                    // result.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.jalnobex.boda.Audio472668.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The new playlist takes currentPlaylist's metadata plus four parallel
                // string-array resources named by resource-id extras.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                if (sourcePlaylist != null) {
                    String currentPlaylistId = sourcePlaylist.id;
                    // The ids default to 0, and getStringArray throws Resources.NotFoundException
                    // for an id that does not exist.
                    int filesResId = intent.getIntExtra("com.jalnobex.boda.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.jalnobex.boda.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.jalnobex.boda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.jalnobex.boda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.jalnobex.boda.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so saving hangs on the boolean
                    // extra alone; savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.jalnobex.boda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (!this.cancelled && sourcePlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Kept in the field before building, so CANCEL or onDestroy can cancel
                            // it while addTracks and build run.
                            this.expander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.Builder builder = this.expander;
                                // Metadata is copied from the source playlist; only the tracks
                                // come from the resources.
                                builder.description = sourcePlaylist.description;
                                builder.genre = sourcePlaylist.genre;
                                builder.author = sourcePlaylist.author;
                                builder.artworkUrl = sourcePlaylist.artworkUrl;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                    }
                    // Cancellation is checked before the result, so a builder cancelled mid-build
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.jalnobex.boda.Audio472668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.jalnobex.boda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs inside this same request, after EXPANDED and its broadcast,
                        // so status moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither filename nor id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.jalnobex.boda.Audio472668.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // savePlaylist checks its arguments itself, so a null currentPlaylist or filename
                // turns this SAVING into ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.jalnobex.boda.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Runs on the main thread for every start, so CANCEL takes effect at once rather than waiting
     * behind queued requests; it flags the instance, marks the file CANCELLED, cancels the builder
     * and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.jalnobex.boda.Audio472668.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent, which
        // has no branch for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
