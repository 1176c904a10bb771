package com.jalnobex.boda;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with the current track, the shuffle order and the play modes.
 * Playlists are told apart by id; two instances with the same id describe the same playlist.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    /**
     * AUTOMATIC is a track coming to its end, which repeats a ONE_TRACK playlist's track;
     * MANUAL is the user's next, which always moves on.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    private static Random random;

    String id;
    String name;
    String title;
    String description;
    String genre;
    String author;
    String artworkUrl;
    String activityClassName;
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    UpdateMode updateMode = UpdateMode.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    Builder.Source source;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in shuffled play order; followed only while shuffleMode is SHUFFLE.
     */
    List<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    private Playlist(Builder builder) {
        id = builder.id;
        name = builder.title;
        title = builder.title;
        description = builder.description;
        genre = builder.genre;
        author = builder.author;
        artworkUrl = builder.artworkUrl;
        activityClassName = builder.activityClassName;
        shuffleMode = builder.shuffleMode;
        updateMode = builder.updateMode;
        repeatMode = builder.repeatMode;
        source = builder.source;
        items = new ArrayList<>(builder.items);
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * Rebuilds a playlist from a loaded file. The saved format needs neither the context nor the
     * flags.
     */
    Playlist(PlaylistFile file, Context context, byte flags) {
        JSONObject json = file.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        name = title;
        description = json.optString("description", null);
        genre = json.optString("genre", null);
        author = json.optString("author", null);
        artworkUrl = json.optString("artworkUrl", null);
        activityClassName = json.optString("activityClassName", null);
        folder = json.optString("folder", null);
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        updateMode = UpdateMode.valueOf(json.optString("updateMode", updateMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        source = json.has("source") ? Builder.Source.valueOf(json.optString("source")) : null;
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                    o.optString("description", null), AudioItem.Type.valueOf(o.optString("type", "FILE")));
            item.album = o.optString("album");
            item.artist = o.optString("artist");
            item.year = o.optString("year");
            items.add(item);
        }
        array = json.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                shuffleOrder.add(array.optInt(i));
            }
        }
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /**
     * Expansion may read the network, so a playlist is expandable only while a network is
     * connected.
     */
    static boolean isExpandable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Readies the shared random source that shuffle orders are drawn from.
     */
    static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The item's address, which is also its key in the audio cache; null for an invalid index.
     */
    String getFileName(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index, -1 included, leaves no current track.
     */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Draws a new play order over all items.
     */
    void shuffle() {
        prepare();
        List<Integer> order = listOrder();
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    private List<Integer> listOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Item indices in play order: the shuffle order while shuffling (drawn anew when it no longer
     * fits the items), else the list order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        return listOrder();
    }

    /**
     * Moves to the next track in play order; without a current track that is the first one.
     * Returns false, leaving the current track, when the order is at its end and repeat is not
     * ALL_TRACKS.
     */
    boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track in play order, wrapping to the last only with ALL_TRACKS.
     */
    boolean previous() {
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = order.get(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !order.isEmpty()) {
            currentIndex = order.get(order.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Collects a playlist's fields and tracks. addTracks runs on the manager's worker thread and
     * can be cancelled from another thread between two items.
     */
    static class Builder {
        enum Source { RESOURCES }

        enum State { PENDING, RUNNING, DONE, CANCELLED }

        String id;
        String title;
        String description;
        String genre;
        String author;
        String artworkUrl;
        String activityClassName;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        Source source;
        volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Titles the playlist after the activity it is built for.
         */
        Builder(Context context) {
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        /**
         * Replaces the tracks with those of the four parallel arrays.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            addTracks(files, titles, descriptions, types);
        }

        /**
         * One track per file; a missing title, description or type reads as empty.
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveTo(State.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.fromString(at(types, i))));
            }
            moveTo(State.DONE);
            return this;
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : "";
        }

        private synchronized void moveTo(State next) {
            if (state != State.CANCELLED) {
                state = next;
            }
        }

        synchronized void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * A playlist saved as JSON, with the time it was saved. The manager sets the state while it
     * saves; load sets it while reading, and a CANCELLED set from another thread stays.
     */
    static class PlaylistFile {
        enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        volatile State state = State.IDLE;
        long timestampMillis;
        private Playlist playlist;
        private JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing; a body that is not a saved
         * playlist leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestampMillis = json.getLong("savedAt");
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist with the current time as its save time.
         */
        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject o = new JSONObject();
                o.put("savedAt", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("genre", playlist.genre);
                o.put("author", playlist.author);
                o.put("artworkUrl", playlist.artworkUrl);
                o.put("activityClassName", playlist.activityClassName);
                o.put("folder", playlist.folder);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("updateMode", playlist.updateMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("source", playlist.source != null ? playlist.source.name() : null);
                o.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                o.put("items", items);
                if (playlist.shuffleOrder != null) {
                    o.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
