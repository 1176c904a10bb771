package com.jalnobex.boda;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind it to read its state and
 * start it with the PLAY, PAUSE, STOP, PREV and NEXT actions; every change of state, track, text
 * and position goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * A failed prepare is tried again this many times before the service gives up.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * The live instance, for the manager's static calls from its worker thread.
     */
    private static volatile AudioService instance;
    /**
     * Retries spent on the current track; starting a track or preparing it resets the count.
     */
    public int retryCount;
    /**
     * Volatile, since the screen's cache sync task reads it off the main thread.
     */
    private volatile State state = State.Stopped;
    private Playlist playlist;
    /**
     * The item the player holds, which can differ from the playlist's current index while a
     * screen moves its selection.
     */
    private volatile AudioItem currentItem;
    private String nowPlayingText = "";
    private MediaPlayer mediaPlayer;
    /**
     * False once a pause arrives during Preparing, so the prepared track waits paused.
     */
    private boolean startWhenPrepared;
    private boolean autoResume;
    /**
     * Set only while playback is paused for a transient loss of audio focus.
     */
    private boolean pausedForFocusLoss;
    /**
     * A PLAY waiting for the manager to load this playlist id, and the track it asked for.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private AudioManager audioManager;
    private LocalBroadcastManager localBroadcastManager;
    private Handler handler;
    /**
     * Whether the player is on a web address; false for an asset or a downloaded file.
     */
    private volatile boolean streaming;
    /**
     * Bound as the screen binds it: the downloaded files and the saved positions of the tracks.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        handler = new Handler(Looper.getMainLooper());
        instance = this;
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        state = State.Stopped;
        if (playlist != null) {
            playlist.playerState = state;
        }
        if (instance == this) {
            instance = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * START only binds, so it does nothing here. PREV and NEXT play the track they move to and
     * leave everything as it is when the playlist has no track in that direction.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                startCurrentTrack();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                startCurrentTrack();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAYLIST_ID this service does not hold, sent with a PLAYLIST_LOAD_INTENT, has the manager
     * load that playlist first; TITLE stands as the now-playing text until it arrives.
     */
    private void onPlay(Intent intent) {
        int trackIndex = intent.getIntExtra("com.jalnobex.boda.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.jalnobex.boda.extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra("com.jalnobex.boda.extra.PLAYLIST_LOAD_INTENT");
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            String title = intent.getStringExtra("com.jalnobex.boda.extra.TITLE");
            if (title != null) {
                setNowPlayingText(title);
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
        } else {
            play(trackIndex);
        }
    }

    /**
     * -1 plays the first track in the playlist's play order. The track the player already holds
     * goes on playing, a paused one resumes; any other valid track starts from its beginning.
     */
    private void play(int trackIndex) {
        if (playlist == null) {
            return;
        }
        if (trackIndex == -1) {
            playlist.setCurrentIndex(-1);
            if (!playlist.next(Playlist.AdvanceMode.MANUAL)) {
                return;
            }
            trackIndex = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        if (state != State.Stopped && AudioItem.isSame(item, currentItem)) {
            startWhenPrepared = true;
            resume();
        } else {
            startCurrentTrack();
        }
    }

    /**
     * Runs on the main thread for the manager's load: a PLAY waiting for this playlist's id takes
     * it and plays the track it asked for.
     */
    private void onPlaylistReady(Playlist p) {
        if (p != null && pendingPlaylistId != null && pendingPlaylistId.equals(p.id)) {
            pendingPlaylistId = null;
            setPlaylist(p);
            play(pendingTrackIndex);
        }
    }

    /**
     * Called on the manager's worker thread with the playlist it loaded.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistReady(playlist);
                }
            });
        }
    }

    /**
     * Called on the manager's worker thread with the playlist an expansion built, which stands in
     * for a saved playlist that could not be loaded and keeps its id.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /**
     * Loads the playlist's current track into a new player, with fresh retries and the track's
     * title as the now-playing text; without a current track the service stops. The text goes out
     * before the player is prepared, so an ERROR from the prepare is the last word on screen.
     */
    private void startCurrentTrack() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stop();
            return;
        }
        saveProgress();
        currentItem = item;
        retryCount = 0;
        setNowPlayingText(item.title != null ? item.title : "");
        localBroadcastManager.sendBroadcast(newBroadcast("com.jalnobex.boda.broadcast.TRACK_CHANGED"));
        preparePlayer();
    }

    /**
     * An asset plays from the app's assets, under the playlist's folder when it names one; a track
     * the cache holds with its file present plays from that file; any other address goes to the
     * player as it is, so web addresses stream.
     */
    private void preparePlayer() {
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        startWhenPrepared = true;
        setState(State.Preparing);
        streaming = false;
        AudioCacheService cache = cacheService;
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(currentItem.assetPath(playlist != null ? playlist.folder : null));
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else if (cache != null && cache.isCached(currentItem.uri) && new File(cache.getCachePath(currentItem.uri)).exists()) {
                mediaPlayer.setDataSource(cache.getCachePath(currentItem.uri));
            } else {
                streaming = currentItem.isWebUrl();
                mediaPlayer.setDataSource(currentItem.uri);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            onPrepareFailed();
        }
    }

    /**
     * Tries the same track again while retries are left; then stops and broadcasts ERROR.
     */
    private void onPrepareFailed() {
        releasePlayer();
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            preparePlayer();
        } else {
            stop();
            String title = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
            Intent intent = newBroadcast("com.jalnobex.boda.broadcast.ERROR");
            intent.putExtra("com.jalnobex.boda.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * A track goes on from the position saved in its cache entry.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        AudioCacheService cache = cacheService;
        int progress = cache != null ? cache.getCacheItem(currentItem.uri).progress : 0;
        if (progress > 0) {
            mediaPlayer.seekTo(progress);
        }
        retryCount = 0;
        setState(startWhenPrepared && startPlayer() ? State.Playing : State.Paused);
    }

    /**
     * The end of a track clears its saved position and follows the playlist's repeat and shuffle
     * modes; past the last track the service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        releasePlayer();
        setProgress(0);
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            startCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == mediaPlayer) {
            onPrepareFailed();
        }
        return true;
    }

    /**
     * A transient loss pauses and is remembered, so the gain can resume when autoResume is set;
     * a permanent loss only pauses.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (state == State.Playing) {
                pause();
                pausedForFocusLoss = true;
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedForFocusLoss && autoResume) {
                resume();
            }
            pausedForFocusLoss = false;
        }
    }

    /**
     * Starts the prepared player only once audio focus is granted; without focus it stays as it
     * is.
     */
    private boolean startPlayer() {
        if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return false;
        }
        pausedForFocusLoss = false;
        mediaPlayer.start();
        return true;
    }

    private void resume() {
        if (state == State.Paused && startPlayer()) {
            setState(State.Playing);
        }
    }

    /**
     * A pause during Preparing keeps the track from starting once it is prepared.
     */
    private void pause() {
        pausedForFocusLoss = false;
        if (state == State.Playing) {
            mediaPlayer.pause();
            saveProgress();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            startWhenPrepared = false;
        }
    }

    /**
     * Releases the player and audio focus, drops a waiting PLAY and ends the started state; a
     * bound screen keeps the service alive.
     */
    private void stop() {
        saveProgress();
        releasePlayer();
        pendingPlaylistId = null;
        pausedForFocusLoss = false;
        audioManager.abandonAudioFocus(this);
        setState(State.Stopped);
        stopSelf();
    }

    /**
     * As the player leaves a prepared track, its position goes into the track's cache entry.
     */
    private void saveProgress() {
        if (mediaPlayer != null && isPrepared()) {
            setProgress(mediaPlayer.getCurrentPosition());
        }
    }

    /**
     * A live stream keeps no position.
     */
    private void setProgress(int position) {
        AudioCacheService cache = cacheService;
        if (cache != null && currentItem != null && !currentItem.type.isLiveStream()) {
            cache.setItemProgress(currentItem.uri, position);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Keeps the playlist's player state in step and broadcasts STATE_CHANGED with the state's
     * name.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("com.jalnobex.boda.broadcast.STATE_CHANGED");
        intent.putExtra("com.jalnobex.boda.extra.STATE", newState.name());
        localBroadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = newBroadcast("com.jalnobex.boda.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.jalnobex.boda.extra.NOW_PLAYING_TEXT", text);
        localBroadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist without touching playback; PLAY then picks a track from it.
     */
    public void setPlaylist(Playlist p) {
        playlist = p;
        if (p != null) {
            p.playerState = state;
        }
    }

    public void setAutoResume(boolean resume) {
        autoResume = resume;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * -1 until a track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * -1 until a track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /**
     * Playing and Paused are the two states with a prepared player.
     */
    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Seeks a prepared player and broadcasts the new position.
     */
    public void seekTo(int positionMillis) {
        if (isPrepared()) {
            mediaPlayer.seekTo(positionMillis);
            Intent intent = newBroadcast("com.jalnobex.boda.broadcast.POSITION_CHANGED");
            intent.putExtra("com.jalnobex.boda.extra.SEEK_POSITION", positionMillis);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return "com.jalnobex.boda.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.jalnobex.boda.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.jalnobex.boda.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.jalnobex.boda.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.jalnobex.boda.audio.action.NEXT";
    }
}
