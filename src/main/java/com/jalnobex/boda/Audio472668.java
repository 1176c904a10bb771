/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView and controls playback through
 * a bound AudioService, with a bound AudioCacheService handling downloads and cached files. The
 * playlist comes either straight from resource arrays or, for expandable lists, from
 * Audio472668_PlaylistManager, which loads, expands and saves it and answers by local broadcast.
 * Each playlist it delivers is handed to the service through prepareForPlaylist. Playback state
 * comes back as local broadcasts from the service. The controls act on the service only while
 * isPlaylistPlaying says the service plays this screen's list. Shuffle and repeat modes persist in
 * shared preferences, and the track-info dialog state survives recreation through the
 * saved-instance bundle.
 */
package com.jalnobex.boda;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own listener for the transport buttons and for playlist row taps and context
 * menus; refreshPlaylistView builds the PlaylistAdapter with this activity passed in both listener
 * roles.
 */
public class Audio472668 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {
	
	// request codes
	private static final int REQUEST_SETTINGS = 50;
	/**
	 * Codes 1 to 3 name the kind of sound to set and also serve as runtime-permission request
	 * codes in setAsSound, so onRequestPermissionsResult can map each back to a RingtoneManager
	 * type. REQUEST_SETTINGS is 50, so a result from the system write-settings screen is never
	 * mistaken for one of them.
	 */
	private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_SETTINGS_FOR_ALARM_SOUND = 3;
	
	// dialog ids
	static final int DIALOG_AUDIO_TRACK_INFO = 2;
	/**
	 * Dialog ids for the showDialog/onCreateDialog flow; they live apart from the request codes
	 * above, so the repeated values 2 and 3 do not clash.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean firstLaunch = true;

    private String statusText;
    /**
     * Position of this class in the activity_000_classes resource array, looked up once in
     * onCreate; ActivityTitles.get uses it for the share-text fallback. It stays -1 when no entry
     * matches.
     */
    int activityIndex = -1;

	// name of the saved playlist file
	private static final String PLAYLIST_FILE_NAME = "Audio472668_playlist.json";
	
	// checks whether the parent activity can be reached
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
	
	// request code for permissions
	private int pendingPermissionCode = -1; // -1 = no request
    /**
     * Together with pendingPermissionCode this survives the round trip through a permission prompt
     * or the settings screen; both are reset to -1 once the request is answered, declined or
     * cancelled.
     */
    private int pendingItemPosition = -1; // -1 = no item

    // player type
    private PlayerType playerType = PlayerType.STREAM;
	
	// toolbar color
	private int toolbarColor;
	
	// toast for showing messages
	private Toast toast = null;

    // theme colors
    private int accentColor = -536870913;
    /**
     * Both colors start with a fixed value and are replaced in applyToolbarTheme, which onCreate
     * calls; the shuffle and repeat indicators use the accent for their on state and the secondary
     * color for off.
     */
    private int secondaryColor = -536870913;

    // context menu options
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * All context-menu options start enabled; onContextMenu and onContextItemSelected both test
     * these flags, and shareAsAction pins the share item to the toolbar in onCreateOptionsMenu.
     */
    private boolean shareAsAction = true;

    // audio service and binding
	private boolean serviceBound = false;
	/**
	 * serviceBindRequested blocks a second bindService call in the gap between asking to bind and
	 * onServiceConnected arriving; onStop clears both flags after unbinding.
	 */
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, so the cast requires AudioService to
            // hand out a ServiceBinder whose serviceReference holds that service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // update UI with status from service
            updatePlayerUi();
            // start blinking the time if we are paused
            if (Audio472668.this.audioService != null && isPlaylistPlaying() &&
            		Audio472668.this.audioService.getState() == AudioService.State.Paused) {
            	startBlinking();
            }
            // check if the playlist in our service is the same as the current one
            if (playlist != null && Audio472668.this.audioService != null) {
            	// The playlists are reconciled here. An empty service playlist takes ours. A
            	// matching one replaces ours, so the service's current track and shuffle order
            	// win. A different one is left alone, so the service keeps playing its own list
            	// and this screen shows as not playing.
            	Playlist p = Audio472668.this.audioService.getPlaylist();
            	if (p == null || p.size() == 0) {
            		// the current playlist in the service is empty, so give it ours
            		Audio472668.this.audioService.setPlaylist(playlist);
            		Audio472668.this.audioService.retryCount = 0;
            		Audio472668.this.audioService.setAutoResume(false);
            	} else {
            		if (playlist.isSameAs(p)) {
            			// the playlists are the same, so use the service one (order is preserved)
            			playlist = p;
                		Audio472668.this.audioService.retryCount = 0;
                		Audio472668.this.audioService.setAutoResume(false);
                		// refresh the playlist adapter
                		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                		if (adapter != null) {
                			adapter.setPlaylist(p);
                		}
            		}
            	}
            	// Autoplay waits for the service because playTrack needs audioService. A track
            	// index from the AutoPlayTrack intent extra wins over the plain pending flag, and
            	// both are cleared after one use so a later rebind does not replay them. Nothing
            	// autoplays here while playlist is still null; refreshPlaylistView handles that
            	// case once the list arrives.
            	if (autoPlayTrack >= 0) {
            		playTrack(autoPlayTrack);
            		autoPlayTrack = -1;
            		autoPlayPending = false;
            	} else if (autoPlayPending) {
            		// play the first track
            		playTrack(0);
            		autoPlayPending = false;
            	}
            }
            // The shuffle and repeat icons are redrawn from the saved modes each time the service
            // connects.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	// Only the bound flag is cleared. audioService keeps its last reference until
        	// onDestroy nulls it, and serviceBindRequested stays set until onStop.
        	serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheHelper cacheHelper;
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
			// cacheBound lets onStart skip a second bind and tells onStop it must unbind.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// switch the service to the shared cache file
			AudioCacheService sharedCache = cacheService;
			// The shared cache file replaces whatever file the service had open. With no cache map
			// loaded it simply opens the shared file. With a map but no current name it opens it
			// passing true. With another file open it saves and closes that file first so its
			// entries are written out, then opens the shared one passing false.
			String cacheFileName = "audio_cache.dat";
			if (cacheFileName.length() > 0) {
				if (sharedCache.cacheMap != null) {
					if (!cacheFileName.equals(sharedCache.currentFilename)) {
						if (sharedCache.currentFilename == null || sharedCache.currentFilename.length() <= 0) {
							sharedCache.setCurrentFile(cacheFileName, true);
						} else {
							sharedCache.save(sharedCache.currentFilename);
							sharedCache.closeCache(sharedCache.currentFilename);
							sharedCache.setCurrentFile(cacheFileName, false);
						}
					}
				} else {
					sharedCache.setCurrentFile(cacheFileName, false);
				}
			}
			// merge this activity's own cache file into the shared one
			AudioCacheService mergeCache = cacheService;
			String mergeFileName = "Audio472668_cache.dat";
			// The merge runs once per file name, as tracked by hasNotFound, and never merges the
			// shared file into itself. AudioCacheLoader gets MERGE_AND_DELETE for the source file.
			if (mergeFileName.length() > 0 && !AudioCacheService.hasNotFound(mergeCache, mergeFileName)
					&& !mergeFileName.equals(mergeCache.currentFilename)) {
				Intent intent = new Intent(mergeCache, AudioCacheLoader.class);
				intent.putExtra("com.jalnobex.boda.extra.FILENAME", mergeFileName);
				intent.putExtra("com.jalnobex.boda.extra.MERGE_AND_DELETE", true);
				mergeCache.startService(intent);
			}
			// A new sync task starts after every cache connection and checks each playlist item's
			// cache entry against the files on disk and the service's state; it holds this
			// activity in a plain field, and onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio472668.this;
			cacheSyncTask.execute();
		}
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	// Only the bound flag and cacheHelper are reset here; cacheService keeps its reference
        	// until onStop clears it after unbinding.
        	cacheBound = false;
        	cacheHelper = null;
        }
    };
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Receives playback broadcasts from AudioService through the local broadcast manager. It is
	 * registered in onStart and unregistered in onStop, so it only runs while the activity is
	 * started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            // Every broadcast is dropped unless this screen's playlist is the one the service
            // plays, so progress from a different list never lands on these controls.
            if (!isPlaylistPlaying()) {
                return;
            }
			if ("com.jalnobex.boda.broadcast.STATE_CHANGED".equals(action)) {
				// player state changed
				String s = intent.getStringExtra("com.jalnobex.boda.extra.STATE");
				// The STATE extra must be the exact name of an AudioService.State constant, since
				// Enum.valueOf accepts nothing else.
				switch (AudioService.State.valueOf(s)) {
				case Preparing:
					// get current track title and start buffering
			        if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
			        updatePlayPauseButtons(true);
			        stopBlinking();
			        // Preparing resets the position to zero because the new track has not reported
			        // its progress yet; blinking stops so the time label stays visible while
			        // buffering.
			        if (seekBar != null) {
						seekBar.setProgress(0);
					}
			        setCurrentTime("0:00");
					break;
				case Stopped:
					// set time to zero and enable the play button
			        resetProgress();
			        updatePlayPauseButtons(false);
			        stopBlinking();
			        // On stop the title is blanked, except when it already reads the no-track
			        // text, which is kept so the empty-list message is not wiped.
			        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// set title, time and enable the pause button
                    updatePlayerUi();
			        updatePlayPauseButtons(true);
			        stopBlinking();
                    break;
				case Paused:
					// enable the play button (and the current time is blinking)
			        updatePlayPauseButtons(false);
        			startBlinking();
                    break;
				default:
					break;
				}
				// Rows are redrawn after any state change so the list is rebuilt against the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.jalnobex.boda.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// set seek bar time
					int position = intent.getIntExtra("com.jalnobex.boda.extra.SEEK_POSITION", 0);
					// The position uses the same units as the seek bar maximum, which
					// updatePlayerUi takes from getDuration(), so bar and time label move
					// together.
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			} else if ("com.jalnobex.boda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// set the track title
				String title = intent.getStringExtra("com.jalnobex.boda.extra.NOW_PLAYING_TEXT");
				// An empty title falls back to the no-track text. A non-empty title is blanked
				// when the service is stopped and the label shows something else: state Stopped
				// with statusText Track 1 gives an empty title, matching the Stopped branch above.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() ==
						AudioService.State.Stopped && statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if (!"com.jalnobex.boda.broadcast.TRACK_CHANGED".equals(action)
					&& "com.jalnobex.boda.broadcast.ERROR".equals(action)) {
				// show error message
				String error_message = intent.getStringExtra("com.jalnobex.boda.extra.ERROR_MESSAGE");
				// Only ERROR reaches this branch, since TRACK_CHANGED is excluded by the test
				// above even though onStart registers it; a null message leaves the title as it
				// was.
				if (error_message != null) {
					setTrackTitle(error_message);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jalnobex.boda.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.jalnobex.boda.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Answers the playlist manager service: loaded, not loaded, expanded, saved or failed. Load
	 * and expand results are read from the manager's static current playlist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Whether the service follows this screen's list is computed before playlist is
			// replaced below, because the comparison needs the old list; a service with no
			// playlist counts as following it.
			if ("com.jalnobex.boda.Audio472668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// check if we are related to the service's playlist
				boolean same_playlist = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// get the loaded playlist
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();
				Playlist loaded_playlist = Audio472668_PlaylistManager.getCurrentPlaylist();
				if (loaded_playlist != null) {
					playlist = loaded_playlist;
					// restore loop and shuffle modes
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
                    // prepareForPlaylist keeps the service's current track selected in the new
                    // list before the view, indicators and saved file are updated.
                    prepareForPlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();
					// For a list the service already followed, the service gets the new instance
					// again and its retry counter is reset.
					if (same_playlist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerUi();
			        // Blinking resumes when the service is paused on this list, as on first
			        // connection.
			        if (audioService != null && isPlaylistPlaying() &&
			        		audioService.getState() == AudioService.State.Paused) {
			        	startBlinking();
			        }
				}
			} else if ("com.jalnobex.boda.Audio472668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no usable saved file exists, the list is built afresh from the resource
				// arrays through the manager.
				expandPlaylist();
			} else if ("com.jalnobex.boda.Audio472668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// check if we are related to the service's playlist
				boolean same_playlist = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// get the loaded playlist
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();
				Playlist loaded_playlist = Audio472668_PlaylistManager.getCurrentPlaylist();
				if (loaded_playlist != null) {
					playlist = loaded_playlist;
					// restore loop and shuffle modes
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
                    prepareForPlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (same_playlist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Nothing is saved here because expandPlaylist already asked the manager to save
				// after expanding. The refresh spinner is hidden whether or not a playlist
				// arrived.
				hideRefreshProgress();
			} else if ("com.jalnobex.boda.Audio472668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.jalnobex.boda.Audio472668.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.jalnobex.boda.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// changes the UI; load and save failures leave the current list in place.
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s) {
					case ERROR_EXPANDING:
						// the worker is dead so hide the refresh progress since it is irrelevant
						hideRefreshProgress();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Track-info dialog state. onSaveInstanceState writes these fields and onCreate reads them
	 * back, so the dialog can be rebuilt after rotation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * pendingTrackItem is the item whose info is being fetched; while it is set the progress
	 * dialog is up, and onPrepareDialog restarts the fetch from it. trackInfoTask is the running
	 * fetch, cancelled from the progress dialog and in onDestroy.
	 */
	AudioItem pendingTrackItem;
	MetadataTask trackInfoTask;
	/**
	 * Address of the last stream whose metadata fetch failed; hasNewHtml refuses to query that
	 * address again. The metadata error callback writes it, and it is saved across recreation.
	 */
	volatile String lastBadHtml;
	
	private boolean playlistExpandable; // if the playlist is expanded every time
										// the app is started
	private boolean autoPlayPending;
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private MenuItem refreshMenuItem;
	private boolean startProgressPending; // indicates if the refresh progress
											// should be started when the menu
											// item becomes available
	private boolean needRefreshAction;
	boolean showingTrackInfoDialog;
	/**
	 * The list shown on this screen. It may be a different instance from the service's playlist,
	 * so isPlaylistPlaying compares them with isSameAs rather than by reference.
	 */
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private boolean blinkVisible = false;
	/**
	 * Each run flips the current-time label between visible and invisible. startBlinking and
	 * stopBlinking post and remove it through the Blinker's own handler, and stopBlinking leaves
	 * the label visible.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private final Handler handler = new Handler();
	
	/**
	 * Polls the service once a second while it plays. Each run updates the seek bar and time
	 * label, then reposts itself only if isPlaying() is still true, so the loop ends by itself on
	 * pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
		public void run() {
			if (audioService != null) {
				if (seekBar !=  null) {
					int position = audioService.getCurrentPosition();
					String timestr;
					if (position != -1) {
						seekBar.setProgress(position);
						timestr = TimeFormatter.formatTime(position);
					} else {
						seekBar.setProgress(position);
						timestr = "0:00";
					}
					setCurrentTime(timestr);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private int lastRotation = -1;
	private int autoPlayTrack = -1;
	
	/**
	 * Returning from the background refreshes an expandable list. A list the manager last expanded
	 * is expanded again. A saved one is reloaded if it is younger than 24 * 60 * 60 * 1000 =
	 * 86,400,000 ms, which is one day. Any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
            AdHelper.refresh();
			PlaylistStatus status = Audio472668_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
	
	/**
	 * Mode preferences live in a named file that any activity using the same name shares.
	 * getPreferences, by contrast, is private to this activity and holds the scroll and track
	 * position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.jalnobex.boda.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
	 * row savePlaybackState stored.
	 */
	private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
		PlaylistAdapter plAdapter = null;
		if (recyclerView.getAdapter() == null) {
            plAdapter = new PlaylistAdapter(this, this, this, playlist);
			recyclerView.setAdapter(plAdapter);
		} else {
			plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (plAdapter != null) {
				plAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Autoplay runs here when the playlist arrives after the service has connected. It starts
		// only if the service is stopped, or paused on a different list, so a track already
		// playing is not restarted; the request is cleared either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					// autoplay this track
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					// autoplay first track
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * The playlist built here has an id and modes but no tracks. It is published as the manager's
	 * current playlist before the EXPAND request, which passes the four track resource arrays by
	 * id and asks the manager to save the result to PLAYLIST_FILE_NAME. updateRefreshMenu then
	 * shows the spinner, or marks it pending until the menu exists.
	 */
	private void expandPlaylist() {
        final Context context = getApplicationContext();
        Intent intent = new Intent("com.jalnobex.boda.Audio472668.PlaylistManager.action.EXPAND", null, context, Audio472668_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio472668/playlist_902104_367906_472668";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio472668_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jalnobex.boda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio472668_track_files);
        intent.putExtra("com.jalnobex.boda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio472668_track_titles);
        intent.putExtra("com.jalnobex.boda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio472668_track_descriptions);
        intent.putExtra("com.jalnobex.boda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio472668_track_types);
        intent.putExtra("com.jalnobex.boda.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.jalnobex.boda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
	}
	
	/**
	 * maxAgeMilliSecs bounds the age of the saved file the manager may use. onCreate passes 0 when
	 * track info is being restored and one day otherwise. The manager answers with PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.jalnobex.boda.Audio472668.PlaylistManager.action.LOAD", null, this, Audio472668_PlaylistManager.class);
		intent.putExtra("com.jalnobex.boda.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.jalnobex.boda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}
	
	/**
	 * The saved REPEAT_MODE name wins, and OFF is the default when none is saved; a stored name
	 * that matches no constant makes valueOf throw. The playlist, then the service, then OFF are
	 * consulted only when no preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeat_mode = null;
		if (prefs != null) {
			String repeat_mode_string = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeat_mode = Playlist.RepeatMode.valueOf(repeat_mode_string);
		}
		if (repeat_mode == null) {
			if (playlist != null) {
				repeat_mode = playlist.repeatMode;
			} else if (audioService != null) {
				repeat_mode = audioService.getRepeatMode();
			} else {
				repeat_mode = Playlist.RepeatMode.OFF;
			}
		}
		return repeat_mode;
	}
	
	/**
	 * Follows the same rule as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffle_mode = null;
		if (prefs != null) {
			String shuffle_mode_string = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffle_mode = Playlist.ShuffleMode.valueOf(shuffle_mode_string);
		}
		if (shuffle_mode == null) {
			if (playlist != null) {
				shuffle_mode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle_mode = audioService.getShuffleMode();
			} else {
				shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle_mode;
	}
	
	/**
	 * Stores the first fully visible row, the player state and the current track in this
	 * activity's own preferences. -1, returned when no row is fully visible, is saved as 0.
	 * Nothing is saved before the layout manager exists, and commit() writes synchronously.
	 */
	private void savePlaybackState() {
		int firstVisiblePosition;
		if (layoutManager != null) {
			firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition(); 
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	// hands a newly loaded playlist to the service, keeping the current track
	private void prepareForPlaylist(Playlist p) {
		// With no service or no new list nothing happens. When the service has no playlist, p is
		// handed over as it is.
		if (audioService != null && p != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The field-by-field check decides whether this screen's current list is the
				// service's list. A null current list fails the instanceof test and counts as
				// different.
				Playlist current = playlist;
				boolean same = true;
				if (current != servicePlaylist) {
					if (current instanceof Playlist) {
						if (!ObjectUtils.equal(servicePlaylist.name, current.name)
								|| !ObjectUtils.equal(servicePlaylist.id, current.id)
								|| !ObjectUtils.equal(servicePlaylist.activityClassName, current.activityClassName)
								|| !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.source, current.source)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items)
								|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							same = false;
						}
					} else {
						same = false;
					}
				}
				if (!same) {
					// When the lists differ and p is not a version of the service's list, the
					// method returns early and the service keeps its own playlist untouched.
					if (!servicePlaylist.isSameAs(p)) {
						return;
					}
					// The service's index is trusted only if it points at the item the service is
					// actually playing. Otherwise the current item is looked up in p, first by
					// equals and then by address ignoring case. Example: a current item at
					// Song.MP3 with no equal item, and p holding song.mp3 at index 2, gives index
					// 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// find the service's current track in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (p.items != null) {
								int size = p.items.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(p.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String uri = currentItem.uri;
								if (p.items != null && uri != null) {
									int size = p.items.size();
									for (int i = 0; i < size; i++) {
										if (uri.equalsIgnoreCase(p.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1, or one outside p, leaves p's own current index in place.
					if (p.isValidIndex(index)) {
						p.setCurrentIndex(index);
					}
				}
				// p takes the service's player state so the rows match what the service is doing.
				p.playerState = audioService.getState();
			}
			// The service always ends up with p here, with a fresh retry count, including when the
			// lists were already the same.
			audioService.setPlaylist(p);
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * True only when the service exists and plays a list that isSameAs this screen's list. The
	 * rest of the class uses it to decide whether controls act on the service or only on the local
	 * list.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	private boolean canWriteSettings() {
		// Before API 23, WRITE_SETTINGS is granted at install time, so no runtime check applies.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}
	
	/**
	 * A device reporting no phone radio cannot take a ringtone; a missing TelephonyManager counts
	 * as having a phone.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}
	
	/**
	 * The spinner is an action view on the refresh item. If the menu is not built yet, the request
	 * is remembered and onCreateOptionsMenu applies it.
	 */
	private void updateRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}
	
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressPending = false;
	}
	
	/**
	 * The seek bar is looked up on every call because onStop drops the reference. The controls are
	 * live only while the service plays this screen's list.
	 */
	private void updatePlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The duration sets the bar maximum so positions from the service map onto it
					// directly. The service's title replaces the label only when the label shows
					// nothing or the no-track text, so an error message already shown stays.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String timestr;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timestr = TimeFormatter.formatTime(position);
					} else {
						seekBar.setProgress(0);
						timestr = "0:00";
					}
					setCurrentTime(timestr);
					int duration = audioService.getDuration();
					timestr = "0:00";
					if (duration != -1) {
						timestr = TimeFormatter.formatTime(duration);
					}
					setTotalTime(timestr);
					// The one-second poll starts only while playing; a paused service keeps
					// showing its last position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
		        // A new listener is attached on each call. A user drag seeks only when this
		        // screen's list is playing, but the time label follows the thumb either way.
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		        	@Override
		        	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
		        		if (fromUser && audioService != null) {
		        			if (isPlaylistPlaying()) {
		        				audioService.seekTo(progress);
		        			}
		        			setCurrentTime(TimeFormatter.formatTime(progress));
		        		}
		        	}
		
		        	@Override
		        	public void onStartTrackingTouch(SeekBar sb) {
		        	}
		
		        	@Override
		        	public void onStopTrackingTouch(SeekBar sb) {
		        	}
		        });
		        updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// When another list or no service is active, the bar is disabled, times reset to
				// 0:00, and the title shows the no-track text.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
		        updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean is_playing) {
		// Pause shows only when the caller says playing and the service plays this list; otherwise
		// play shows. The buttons are looked up again whenever the cached references are null.
		boolean show_pause = is_playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show_pause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show_pause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * The running flag keeps repeated Paused broadcasts from posting the blink runnable more than
	 * once.
	 */
	private void startBlinking() {
		if (progressBlinker != null) {
			Blinker blinker = progressBlinker;
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.running = true;
			}
		}
	}
	
	/**
	 * Nothing happens until the time label has been found, so in that case the running flag keeps
	 * its value. Otherwise the label is forced visible so it never stays in the hidden phase.
	 */
	private void stopBlinking() {
		if (progressBlinker != null && currentTimeView != null) {
			Blinker blinker = progressBlinker;
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * The manager saves its static current playlist, so this list is published there before the
	 * SAVE request.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.jalnobex.boda.Audio472668.PlaylistManager.action.SAVE", null, this, Audio472668_PlaylistManager.class);
		intent.putExtra("com.jalnobex.boda.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Audio472668_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Controls and the recycler view are set up before saved state is restored and before the
	 * playlist is built, because refreshPlaylistView needs the recycler and its layout manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio472668_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The class name is matched as the package name, a dot and the array entry. With entry
		// Audio472668 the match is com.jalnobex.boda.Audio472668, and activityIndex becomes that
		// entry's position.
		if (activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String currentActivityClass = getClass().getName();
			String prefix = getPackageName() + ".";
			activityIndex = -1;
			for (int i = 0, l = classNames.length; i < l; i++) {
				String cls = classNames[i];
				if (currentActivityClass.equals(prefix + cls)) {
					activityIndex = i;
					break;
				}
			}
		}
		boolean restored_track_info = false;
		// Saved track-info state is restored. A pending fetch counts as track info too, so the
		// playlist load below passes a max age of 0 instead of one day.
		if (savedInstanceState != null) {
			restored_track_info = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restored_track_info;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restored_track_info = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;
		// While the manager is still loading or expanding, no new request is sent, because its
		// broadcast will deliver the list. The expandable flags are recomputed only on a fresh
		// start, since saved state already holds them.
		if (Audio472668_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio472668_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		else {
			// Otherwise an expandable list is loaded from the saved file. A fixed list is built
			// straight from the four resource arrays with no round trip through the manager.
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(restored_track_info || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			}
			else {
		        Playlist.Builder builder = new Playlist.Builder(this);
		        builder.id = "Audio472668/playlist_902104_367906_472668";
		        builder.source = Playlist.Builder.Source.RESOURCES;
		        Resources resources = getResources();
		        builder.setTracks(
		               resources.getStringArray(R.array.Audio472668_track_files),
		               resources.getStringArray(R.array.Audio472668_track_titles),
		               resources.getStringArray(R.array.Audio472668_track_descriptions),
		               resources.getStringArray(R.array.Audio472668_track_types));
		        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		        builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
		        builder.activityClassName = getClass().getName();
		        playlist = builder.build();
		        refreshPlaylistView();
			}
		}
		// The hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd();
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	lastRotation = display.getRotation();
	    }
	    // -1 means no swatch color yet, so applyToolbarTheme derives the colors from the theme;
	    // onToolbarSwatchReady calls it again once a swatch color arrives.
	    applyToolbarTheme(-1);
	}
	
	@Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on each start, while the bind intent below
        // always sends 0 as PLAYER_TYPE.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed, with the START action and player type on
        // the bind intent. The request flag is set before binding so a second onStart cannot bind
        // twice.
        if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
	        Intent intent = new Intent("com.jalnobex.boda.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.jalnobex.boda.extra.PLAYER_TYPE", 0);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
	        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only when onStop has not left one behind. onStop
        // unregisters and nulls each one, so registrations stay paired with unregistrations.
        if (audioServiceReceiver == null) {
	        IntentFilter stateIntentFilter = new IntentFilter("com.jalnobex.boda.broadcast.STATE_CHANGED");
	        stateIntentFilter.addAction("com.jalnobex.boda.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        stateIntentFilter.addAction("com.jalnobex.boda.broadcast.POSITION_CHANGED");
	        stateIntentFilter.addAction("com.jalnobex.boda.broadcast.TRACK_CHANGED");
	        stateIntentFilter.addAction("com.jalnobex.boda.broadcast.ERROR");
	        stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateIntentFilter);
	        }
        }
        
        if (ringtoneReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.jalnobex.boda.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.jalnobex.boda.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
	        }
        }
        
        if (playlistReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.jalnobex.boda.Audio472668.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.jalnobex.boda.Audio472668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.jalnobex.boda.Audio472668.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.jalnobex.boda.Audio472668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.jalnobex.boda.Audio472668.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
	        }
        }
        
        // The UI is synced once now and again when the service connects.
        updatePlayerUi();
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are saved on stop, but only when no load or expand is in progress.
        if (playlistExpandable) {
        	if (!Audio472668_PlaylistManager.isLoadingOrExpanding(this)) {
        		savePlaylist();
        	}
        }
        // The sync task uses the cache service from a background thread, so it is cancelled before
        // that service is unbound below.
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        if (serviceBound) {
	        unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
	        unbindService(cacheConnection);
	        cacheBound = false;
	        cacheService = null;
        }
        if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        // Dropping these view references makes setTrackTitle and updatePlayerUi look them up again
        // after a restart.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio472668_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    // With shareAsAction set, the share item always sits on the toolbar with its own icon;
	    // otherwise it is removed from the menu.
	    if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
    			}
			}
	    } else {
			menu.removeItem(R.id.share);
	    }
		// The refresh item exists only when needRefreshAction is set, that is for expandable
		// lists; a spinner requested earlier is applied now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The radio items are checked from the saved modes each time the menu opens, so they match
		// changes made with the indicator buttons. For example, ONE_TRACK checks
		// repeat_mode_single, and any mode other than ALL_TRACKS or ONE_TRACK checks
		// repeat_mode_off.
		MenuItem menu_item = menu.findItem(R.id.shuffle_mode);
		if (menu_item != null) {
			SubMenu shuffle_menu = menu_item.getSubMenu();
			if (shuffle_menu != null) {
				int menu_id = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					menu_id = R.id.shuffle_mode_off;
				}
				MenuItem mi = shuffle_menu.findItem(menu_id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		menu_item = menu.findItem(R.id.repeat_mode);
		if (menu_item != null) {
			SubMenu repeat_menu = menu_item.getSubMenu();
			if (repeat_menu != null) {
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				int menu_id = R.id.repeat_mode_off;
				switch (repeat_mode) {
				case ALL_TRACKS:
					menu_id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					menu_id = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				MenuItem mi = repeat_menu.findItem(menu_id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Items handled here return true. The shuffle items leave handled false, so after
		// switching the mode they are also passed to the superclass. The repeat items count as
		// handled only when a playlist exists.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
	        if (audioService != null) {
	            // Stop is sent as a start command carrying the service's own stop action rather
	            // than as a direct call.
	            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(stopIntent);
	        }
			handled = true;
			break;
		case R.id.share:
			// The service text is shared once the service is
			// prepared, with the address appended for web items; otherwise the playlist's current
			// item is described; the activity title is the last resort.
			String shareText = "";
			String text = "";
			// Example: now-playing text Song with a web item gives the listening_to text for Song,
			// then a space and the item's address. Before the service is prepared, the playlist's
			// current item is described through buildNowPlayingText.
			if (audioService != null && audioService.isPrepared()) {
				text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, text);
				}
				AudioItem trackItem = audioService.getCurrentItem();
		        if (trackItem != null && trackItem.isWebUrl()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += trackItem.uri;
		        }
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem trackItem = playlist.getCurrentItem();
		        shareText = buildNowPlayingText(trackItem);
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						ActivityTitles.get(this, activityIndex));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.refresh:
			// The scroll and track position are saved before expanding so that refreshPlaylistView
			// can scroll back afterwards.
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		default:
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
		// -1 means the swatch produced no color, so the music bar keeps its background; the
		// controls are recolored either way.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout ll = findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(bodyTextColor);
	}
	
	/**
	 * Group ids name the action and item ids carry the row position, which onContextItemSelected
	 * reads back. Pause and stop appear only for the current track of the list the service plays.
	 * The download entries appear only for downloadable items, and ringtone only on devices with a
	 * phone.
	 */
	@Override
	public void onContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
        	return;
        }
        AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		if (isPlaylistPlaying() && playlist.isCurrentIndex(position)) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
		if (item != null && item.isDownloadable()) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
		if (ringtoneEnabled && isPhoneAvailable()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position set in onContextMenu; -1 goes to the superclass.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		AudioItem trackItem;
		switch (menuItem.getGroupId()) {
		case 6:
			// track info
			if (playlist != null) {
				trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					// start getting track info
			        pendingTrackItem = trackItem;
	        		// The fetch itself starts in onPrepareDialog, which runs when showDialog
	        		// prepares the progress dialog.
	        		showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		case 1:
        	// Each sound option goes straight to setAsSound when settings may be written, or asks
        	// the user first; the request code carries the kind of sound.
        	if (ringtoneEnabled) {
    			if (canWriteSettings()) {
            		setAsSound(REQUEST_WRITE_SETTINGS_FOR_RINGTONE, trackIndex);
            	} else {
	            	requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_FOR_RINGTONE, trackIndex);
            	}
        	}
			return true;
		case 2:
        	if (notificationEnabled) {
    			if (canWriteSettings()) {
            		setAsSound(REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND, trackIndex);
            	} else {
	            	requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND, trackIndex);
            	}
        	}
			return true;
		case 3:
        	if (alarmEnabled) {
    			if (canWriteSettings()) {
            		setAsSound(REQUEST_WRITE_SETTINGS_FOR_ALARM_SOUND, trackIndex);
            	} else {
	            	requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_FOR_ALARM_SOUND, trackIndex);
            	}
        	}
			return true;
		case 4:
        	if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
        		        String shareText = buildNowPlayingText(trackItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									ActivityTitles.get(this, activityIndex));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
        	}
			return true;
		case 11:
	    	if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
	            // Download then play. The PLAY intent for the track is wrapped in a PendingIntent
	            // and given to the cache service as the autoplay intent. It carries a second
	            // PendingIntent that reloads the saved playlist. Each PendingIntent gets its own
	            // request code from RequestCodes.next(). Live streams and non-downloadable items
	            // are skipped.
	            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
	    			// download file and play it when done
		    		int requestCode = RequestCodes.next();
		    		String title = item.title;
		    		Intent i = new Intent("com.jalnobex.boda.audio.action.PLAY", null, this, AudioService.class);
	                i.putExtra("com.jalnobex.boda.extra.TRACK_INDEX", trackIndex);
	                i.putExtra("com.jalnobex.boda.extra.PLAYER_TYPE", 0);
	                i.putExtra("com.jalnobex.boda.extra.PLAYLIST_ID", playlist.id);
		    		i.putExtra("com.jalnobex.boda.extra.PLAYLIST_MANAGER_PREFIX",
		    				Audio472668_PlaylistManager.getActionPrefix());
		    		if (title != null && !title.isEmpty()) {
		    			i.putExtra("com.jalnobex.boda.extra.TITLE", title);
		    		}
		    		Intent loadIntent = Audio472668_PlaylistManager.createLoadIntent(this, 
		    				PLAYLIST_FILE_NAME);
			        i.putExtra("com.jalnobex.boda.extra.PLAYLIST_LOAD_INTENT",
			        		PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
		    		PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, i, PendingIntent.FLAG_IMMUTABLE);
		    		if (pendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
		    		}
		            // With a bound cache service the download is requested directly; otherwise the
		            // same request goes out as a DOWNLOAD intent with autoplay on.
		            if (cacheService != null) {
		            	cacheService.download(item.uri, false, true, pendingIntent);
		            } else {
			            // let the audio cache service download and start playback
			    		Intent intentDownload = new Intent("com.jalnobex.boda.AudioCache.action.DOWNLOAD", null,
			    				getApplicationContext(), AudioCacheService.class);
			    		intentDownload.putExtra("com.jalnobex.boda.extra.FROM_URI", item.uri);
			    		intentDownload.putExtra("com.jalnobex.boda.extra.AUTOPLAY", true);
			    		intentDownload.putExtra("com.jalnobex.boda.extra.AUTOPLAY_INTENT", pendingIntent);
			    		startService(intentDownload);
		            }
	            }
	    	}
	        return true;
		case 12:
	    	if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
	            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
		            // A plain download is queued on the bound service, or sent as a DOWNLOAD
		            // intent with autoplay off.
		            if (cacheService != null) {
		            	cacheService.enqueueDownload(item.uri);
	            	} else {
			        	// download
			    		Intent downloadIntent = new Intent("com.jalnobex.boda.AudioCache.action.DOWNLOAD", null,
			    				getApplicationContext(), AudioCacheService.class);
			    		downloadIntent.putExtra("com.jalnobex.boda.extra.FROM_URI", item.uri);
			    		downloadIntent.putExtra("com.jalnobex.boda.extra.AUTOPLAY", false);
			    		startService(downloadIntent);
	            	}
	            }
	    	}
			return true;
		case 13:
			// cancel a queued or running download
	    	if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(trackIndex);
	            if (item != null) {
	            	AudioCacheService service = cacheService;
	            	String fromUri = item.uri;
	            	if (service.cacheMap != null && fromUri != null && fromUri.length() > 0) {
	            		CacheItem.CacheItemStatus status = service.cacheMap.getStatus(fromUri);
	            		// Only queued or running downloads are cancelled. The cancel intent to
	            		// FileDownloader names the address, the time of the request and the cache
	            		// file the entry belongs to.
	            		if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
	            			Intent cancelIntent = new Intent("com.jalnobex.boda.FileDownloader.action.CANCEL",
	            					null, service.getApplicationContext(), FileDownloader.class);
	            			cancelIntent.putExtra("com.jalnobex.boda.extra.FROM_URI", fromUri);
	            			cancelIntent.putExtra("com.jalnobex.boda.extra.TIMESTAMP", System.currentTimeMillis());
	            			cancelIntent.putExtra("com.jalnobex.boda.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
	            			service.startService(cancelIntent);
	            		}
	            	}
	            }
	    	}
			return true;
		case 14:
		// Play and group 15 both start the track; onContextMenu never adds group 15.
		case 15:
			playTrack(trackIndex);
			return true;
		// Pause and stop act only when the row is the current track of the list the service plays;
		// retries and auto-resume are reset first.
		case 16:
			// pause playback
		    if (audioService != null && playlist != null
		    		&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
	            audioService.retryCount = 0;
	            audioService.setAutoResume(false);
        		Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        startService(pauseIntent);
	        }
            return true;
		case 17:
			// stop playback
		    if (audioService != null && playlist != null
		    		&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
	            audioService.retryCount = 0;
	            audioService.setAutoResume(false);
        		Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        startService(stopIntent);
	        }
            return true;
		case 18:
			// start playback from the beginning
		    if (audioService != null && playlist != null) {
		    	boolean handled = false;
            	// For the playing track the service seeks to 0 and the cached progress is reset.
            	// For any other track only the cached progress is reset, which needs the cache
            	// service. The list is redrawn only when one of these happened.
            	if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
		            audioService.retryCount = 0;
		            audioService.setAutoResume(false);
		            audioService.seekTo(0);
		            if (cacheService != null) {
		            	String itemFilename = playlist.getFileName(trackIndex);
		            	cacheService.setItemProgress(itemFilename, 0);
		            }
		            handled = true;
            	} else if (cacheService != null) {
            		String itemFilename = playlist.getFileName(trackIndex);
	            	cacheService.setItemProgress(itemFilename, 0);
            		handled = true;
            	}
	            if (handled) {
		        	RecyclerView.Adapter pl_adapter = recyclerView.getAdapter();
					if (pl_adapter != null) {
						pl_adapter.notifyDataSetChanged();
					}
	            }
	        }
            return true;
		case 19:
	    	if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
	            if (item != null) {
	            	// Deletion goes to the bound cache service, or out as a DELETE intent.
	            	if (cacheService != null) {
	            		cacheService.deleteCachedFile(item.uri);
	            	} else {
			        	// delete file
			    		Intent deleteIntent = new Intent("com.jalnobex.boda.AudioCache.action.DELETE", null,
			    				getApplicationContext(), AudioCacheService.class);
			    		deleteIntent.putExtra("com.jalnobex.boda.extra.FROM_URI", item.uri);
			    		startService(deleteIntent);
	            	}
	            }
	    	}
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
	}
	
	/**
	 * The pending code and position are kept so that onActivityResult can continue after the user
	 * returns from the system's write-settings screen; declining or cancelling the dialog clears
	 * them.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingPermissionCode = requestCode;
		pendingItemPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
					        Intent intentManage = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					        // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI naming the app
					        // whose setting is shown.
					        intentManage.setData(Uri.parse("package:com.jalnobex.boda"));
					        startActivityForResult(intentManage, REQUEST_SETTINGS);
							break;
						default:
							pendingPermissionCode = -1;
					        pendingItemPosition = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
				        pendingItemPosition = -1;
					}
				});
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// The settings screen gives no useful result code, so the permission is checked again: if
    	// granted, the stored request continues; if not, it is cleared.
    	if (requestCode == REQUEST_SETTINGS)
    	{
        	if (canWriteSettings()) {
        		if (pendingPermissionCode != -1 && pendingItemPosition != -1) {
            		setAsSound(pendingPermissionCode, pendingItemPosition);
            	}
        	} else {
        		pendingPermissionCode = -1;
            	pendingItemPosition = -1;
        	}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Setting a sound also needs WRITE_EXTERNAL_STORAGE. The pending values are stored first
	 * because the permission answer arrives in onRequestPermissionsResult, which reads
	 * pendingItemPosition. The request code is the kind of sound, 1 to 3.
	 */
	private void setAsSound (int type, int position) {
		// check if we have the permission
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		pendingPermissionCode = type;
		pendingItemPosition = position;
		if (ContextCompat.checkSelfPermission(this, permission)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				// When the system suggests a rationale, an explanation dialog comes first and only
				// its OK button asks for the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
						    		ActivityCompat.requestPermissions(Audio472668.this,
						    				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									        pendingPermissionCode);
									break;
								default:
									pendingPermissionCode = -1;
									pendingItemPosition = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingItemPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
			// The permission is already granted, so the kind of sound maps directly to its
			// RingtoneManager type, and the pending values are cleared at once.
			case REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
			case REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
			case REQUEST_WRITE_SETTINGS_FOR_ALARM_SOUND:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
			default:
				break;
			}
			pendingPermissionCode = -1;
			pendingItemPosition = -1;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO: {
			// Cancelling the progress dialog stops the fetch and removes the dialog, so the next
			// showDialog builds and prepares a fresh one.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
			        	trackInfoTask.cancel(true);
			        	trackInfoTask = null;
			        	pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		}
		
		case DIALOG_AUDIO_TRACK_INFO: {
	        LayoutInflater li = LayoutInflater.from(this);

	        // The info view is kept in a field so that onPrepareDialog can fill it and
	        // onSaveInstanceState can read its scroll position.
	        trackInfoView = li.inflate(R.layout.audio_track_info, null);

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.track_info_dialog_title);
	        return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
			        showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
			        showingTrackInfo = false;
				}
			}).create();
		}
		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_AUDIO_TRACK_INFO) {
			// Each section (artist, album, year, stream and description) has a heading, a line and
			// a text. All three are hidden when the value is null or empty and shown with the text
			// otherwise. An empty title shows the no-title text instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(trackInfoTitle);
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				horizontalLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				horizontalLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
		        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				horizontalLine = trackInfoView.findViewById(R.id.description_line);
			    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (descriptionHeading != null) {
			    		descriptionHeading.setVisibility(View.GONE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
			    		descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
			    		descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
			    		descriptionText.setText(trackInfoDescription);
			    		descriptionText.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the dialog has laid out its
						// content.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
		    				scrollView.post(new Runnable() { 
		    					@Override
		    			        public void run() { 
		    			        	scrollView.scrollTo(0, trackInfoScrollY);
		    			        }
		    			    });
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// the dialog has been recreated, so we recreate the info task
			final AudioItem trackItem = pendingTrackItem;
			// This branch runs each time the progress dialog is prepared, including after
			// recreation, so the fetch is started from pendingTrackItem. With no pending item the
			// dialog is removed.
			if (trackItem != null) {
				// Live streams use stream metadata unless their address is the last one that
				// failed, in which case only the item's own details are shown.
				if (trackItem.type.isLiveStream()) {
					if (hasNewHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						ShoutcastMetadataTask.Listener metadataListener = new ShoutcastMetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(ShoutcastMetadata metaData) {
								showTrackInfo(trackItem, metaData);
							}
							
							@Override
							public void onMetadataError() {
								// remember the failing address so it is not queried again
								lastBadHtml = trackItem.uri;
								showTrackInfo(trackItem, ShoutcastMetadata.empty());
							}
						};
						ShoutcastMetadataTask task = new ShoutcastMetadataTask(metadataListener);
						trackInfoTask = task;
						task.execute(new String[] { trackItem.uri });
				    }
				    else {
						// don't start a new task, just show what we know
						showTrackInfo(trackItem, ShoutcastMetadata.empty());
				    }
				}
				else {
					pendingTrackItem = trackItem;
					// Tag results fill the dialog fields directly. An empty tag title falls back
					// to the item title, and the stream section is blanked.
					MetadataTask.TagListener tagListener = new MetadataTask.TagListener() {
						@Override
						public void onTagsLoaded(String title, String album, String artist, String year) {
							trackInfoTask = null;
							pendingTrackItem = null;
							trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = trackItem.description;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_AUDIO_TRACK_INFO);
						}
						
						@Override
						public void onTagsError() {
							showTrackInfo(trackItem, ShoutcastMetadata.empty());
						}
					};
			        // Assets are opened under the playlist folder when it has one: folder audio
			        // and address track1.mp3 give audio/track1.mp3. If the asset cannot be opened,
			        // the item's own details are shown, posted to the handler so the dialog change
			        // happens after this callback returns.
			        if (trackItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(tagListener);
						trackInfoTask = task;
			    		try {
							String assetName = trackItem.uri;
						    String folderName = playlist != null ? playlist.folder : null;
						    String assetPath = folderName != null && !"".equals(folderName)
						    		? folderName + "/" + assetName : assetName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
				        	pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override public void run() {
										showTrackInfo(trackItem, ShoutcastMetadata.empty());
									}
								});
							}
						}
			        }
			        else {
						UrlMetadataTask task = new UrlMetadataTask(tagListener);
						trackInfoTask = task;
						task.execute(new String[] { trackItem.uri });
	        		}
				}
			} else {
				// no current item to get track info for so quit getting it
				if (handler != null) {
					// The dialog removal is posted rather than done inside the prepare callback.
					handler.post(new Runnable() {
						@Override public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
	    	int id = view.getId();
	    	// Play hands this screen's list to the service and starts its current track, or track
	    	// 0 when there is no list.
	    	if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
		            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		            intent.putExtra("com.jalnobex.boda.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		            intent.putExtra("com.jalnobex.boda.extra.PLAYER_TYPE", 0);
			        startService(intent);
		        }
			} else if (id == R.id.pause) {
				if (audioService != null) {
		            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			        startService(intent);
		        }
			} else if (id == R.id.stop) {
				if (audioService != null) {
		            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        startService(intent);
		        }
			} else if (id == R.id.prev) {
				// Previous and next go to the service when it plays this list. Otherwise they only
				// move this list's current index and redraw the rows, without starting playback.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
			        startService(intent);
				} else {
			 		if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
	    	        } else {
	        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	        }
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			        startService(intent);
				} else {
			 		if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
	    	        } else {
	        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	        }
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between sequential and shuffle. The repeat
				// indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each change shows a
				// toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
							R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
							R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
							R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
							R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(
							R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Shuffle on uses the accent color and off the secondary color; only the off state resets the
	 * icon drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle_mode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int colorFilter;
			switch (shuffle_mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorFilter = secondaryColor;
				break;
			case SHUFFLE:
				colorFilter = accentColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The local list is reshuffled first. The service's list then copies that order when its size
	 * matches or it has no items, so both lists step through tracks alike: 10 local and 10 service
	 * items copy the order, while 10 and 12 make the service shuffle on its own. The mode is saved
	 * under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle_mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle_mode;
			if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = shuffle_mode;
			if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleDone = false;
				if (playlist != null) {
					if (playlist.shuffleOrder != null) {
						if (p.items == null || p.items.size() == 0 ||
								playlist.shuffleOrder.size() == p.items.size()) {
							// use the same order as our playlist
							p.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
							shuffleDone = true;
						}
					}
				}
				if (!shuffleDone) {
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffle_mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle_mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Off and all-tracks share the repeat icon and differ by color, while one-track switches to
	 * the repeat-one icon. The final SRC_IN filter sets the color shown.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat_mode) {
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int colorFilter;
			switch (repeat_mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorFilter = secondaryColor;
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorFilter = accentColor;
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				colorFilter = accentColor;
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The service gets the mode through its setter and the local list by field; the indicator and
	 * the REPEAT_MODE preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat_mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat_mode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat_mode;
		}
		updateRepeatIndicator(repeat_mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat_mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * statusText is set even when the title view is missing, since the receivers, updatePlayerUi
	 * and onSaveInstanceState read it.
	 */
	private void setTrackTitle(String track_title) {
		statusText = track_title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(track_title);
		}
	}
	
    private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
    }
    
    private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
    }
    
	/**
	 * One toast is reused, so a new message replaces the one still showing rather than queuing
	 * behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * OK and Cancel share the same listener, and callers tell them apart by the which argument;
	 * anything but BUTTON_POSITIVE clears the pending request.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * The request code is the kind of sound passed in setAsSound, and the position comes from
	 * pendingItemPosition, set before asking. The pending values are cleared whatever the answer,
	 * including for codes the superclass handles.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
		        // if request is cancelled, the result arrays are empty
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
		        }
		        break;
			case REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND:
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
		        }
		        break;
			case REQUEST_WRITE_SETTINGS_FOR_ALARM_SOUND:
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
		        }
		        break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingItemPosition = -1;
	}
	
	/**
	 * Tapping a row plays it; negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position) {
        if (position >= 0) {
	        playTrack(position);
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// The list position is saved whenever the screen leaves the foreground, so
		// refreshPlaylistView can scroll back on return.
		super.onPause();
	    savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * A fetch still running is cancelled and the service reference dropped before the superclass
	 * tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	pendingTrackItem = null;
	    audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
        // The pending item is saved only while a fetch runs, and the scroll position only while
        // the info dialog shows; onCreate reads back the same keys.
        if (pendingTrackItem != null) {
        	bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
		bundle.putString("LastBad7Html", lastBadHtml);
	    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo && trackInfoView != null) {
        	View v = trackInfoView.findViewById(R.id.scrollview);
        	if (v != null) {
                trackInfoScrollY = v.getScrollY();
            	bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
	    bundle.putString("TrackInfoTitle", trackInfoTitle);
	    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
	    bundle.putString("TrackInfoArtist", trackInfoArtist);
	    bundle.putString("TrackInfoYear", trackInfoYear);
	    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    bundle.putString("TrackInfoDescription", trackInfoDescription);
	    bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	/**
	 * False for null and for the last address whose metadata failed, so a failing stream is not
	 * queried again until a different one fails.
	 */
	private boolean hasNewHtml(String url) {
    	return url != null && !url.equals(lastBadHtml);
    }
	
	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the service's
	 * cache path for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}
	
	/**
	 * Only the three RingtoneManager types are accepted; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
	}
	
	/**
	 * The checks run in order: external storage must be mounted, a playlist must exist, the
	 * position must be valid, the item must not be a live stream, and a ringtone needs a phone.
	 * SetRingtoneService then does the work from the item, folder and type. Each failure shows its
	 * own toast.
	 */
	private void setRingtone(int listIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		    if (playlist != null) {
				AudioItem item = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.jalnobex.boda.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.jalnobex.boda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.jalnobex.boda.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
		    else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The current index is set on this list, but the item is looked up through the adapter's
	 * playlist, and nothing plays without a matching item and a service. If the service is not
	 * bound yet, the play intent is also used to bind, and the UI update waits for
	 * onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
        if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
        }
		PlaylistAdapter pl_adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (pl_adapter != null && pl_adapter.playlist != null) {
			item = pl_adapter.playlist.getItem(trackIndex);
		}
        if (item != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.retryCount = 0;
    		audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalnobex.boda.extra.TRACK_INDEX", trackIndex);
	        startService(intent);
            titleView = null;
	        if (!serviceBound) {
				serviceBindRequested = true;
    	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	        return;
	        }
	        // update UI with status from service
            updatePlayerUi();
        }
	}
	
	/**
	 * Builds title (album, artist, year) from the parts present. Title Song, no album, artist Band
	 * and year 1999 give Song (Band, 1999); album Best with year 1999 gives Song (Best, 1999). Web
	 * items get a space and their address appended, and with no title the address alone is used.
	 * The result is wrapped in the listening_to string even when empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					// title (album, artist, year)
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (!hasArtist) {
						if (hasYear) {
							details += year;
						}
					} else {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.isWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Brings cache entries in line with the files on disk and with what the service plays. It
	 * reads the activity's fields from its background thread, and onPostExecute learns whether
	 * anything changed.
	 */
	final static class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    	
		Audio472668 activity;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
	            boolean mounted = false;
				String state = Environment.getExternalStorageState();
				// Read-only external storage also counts as mounted for the file checks below.
				if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					mounted = true;
				}
	            boolean has_internet = ConnectivityChecker.isConnected();
				// With a service, the current track is matched by normalized address, ignoring
				// case. When another list is playing, an empty item is used, so no row matches.
				if (activity.audioService != null) {
					boolean is_playlist_playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem trackItem;
					if (is_playlist_playing) {
						trackItem = activity.audioService.getCurrentItem();
					} else {
						trackItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean is_track = false;
							if (trackItem != null && item.uri != null && trackItem.uri != null) {
								is_track = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(trackItem.uri));
							}
							if (activity.cacheService.hasItem(fromUri)) {
								// cached file
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								// External-storage entries whose file is gone, or whose storage is
								// unmounted, are marked not saved. Internal entries marked
								// downloaded are marked saved if their file exists and reset to
								// NONE if not.
								if (cacheItem.externalStorage) {
									// cached file should be stored in external storage
									if (!(mounted && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemSaved(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									if (mounted && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemSaved(fromUri, true);
									} else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.NONE);
									}
									changed = true;
								}
								// The status is read from the cache item fetched above. Queued
								// items are queued again when online if they can be downloaded.
								// Items left in PLAYING or STREAMING that are not the current
								// track of this list become STOPPED.
								CacheItem.CacheItemStatus status = cacheItem.status;
								if (has_internet && status == CacheItem.CacheItemStatus.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.enqueueDownload(item.uri);
									}
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING ||
                                		status == CacheItem.CacheItemStatus.STREAMING) &&
                                		(!is_playlist_playing || !is_track)) {
									// flag the not-playing item as stopped
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.STOPPED);
									changed = true;
                                }
							}
							// The current track's entry takes the service's state: STREAMING or
							// PLAYING while playing, PAUSED when paused; any other state leaves
							// the entry unchanged.
							if (is_playlist_playing && is_track) {
								CacheItem.CacheItemStatus status;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										status = CacheItem.CacheItemStatus.STREAMING;
									} else {
										status = CacheItem.CacheItemStatus.PLAYING;
									}
								}
								else if (activity.audioService.isPaused()) {
									status = CacheItem.CacheItemStatus.PAUSED;
								}
								else {
									continue;
								}
								activity.cacheService.setItemStatus(fromUri, status);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run, and the continue statements skip
					// entries that need no change, so changed is set only for real updates.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.cacheService.hasItem(fromUri)) {
								// cached file
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								if (cacheItem.externalStorage) {
									// cached file should be stored in external storage
									if (mounted && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemSaved(fromUri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
										continue;
									}
									if (mounted && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemSaved(fromUri, true);
									} else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}
		
		@Override
		protected void onPostExecute(Boolean changed) {
			// Rows are redrawn only for a task that finished without being cancelled and changed
			// something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd();
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	/**
	 * A real swatch color becomes the accent; -1 falls back to the contrast color of the toolbar
	 * theme, and with no toolbar theme the accent keeps its current value. The secondary color is
	 * derived from the theme color and the accent, or equals the accent when there is no theme.
	 * Transport controls and times take the accent, and the shuffle and repeat indicators take the
	 * secondary color.
	 */
	private void applyToolbarTheme(int bodyTextColor) {
		if (bodyTextColor != -1) {
			accentColor = bodyTextColor;
		} else {
			int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				accentColor = ThemeUtils.getThemeColor(this, toolbar_theme);
				accentColor = ThemeUtils.getContrastColor(accentColor);
			}
		}
		secondaryColor = accentColor;
		int toolbar_theme = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			int themeColor = ThemeUtils.getThemeColor(this,
					toolbar_theme);
			secondaryColor = ThemeUtils.getSecondaryColor(themeColor, accentColor);
		}
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	/**
	 * Stream metadata is summed up as lines for status, current listeners, peak, maximum and
	 * bitrate, and a non-zero streamStatus reads as online. The current song title, if any,
	 * follows the item title after two line separators. The empty metadata instance leaves only
	 * the title and description, and tag fields are blanked.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastMetadata metaData) {
		String shoutcastInfo;
		if (metaData != null && metaData != ShoutcastMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metaData.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + metaData.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			shoutcastInfo = getString(metaData.streamStatus != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline) +
					newline + getString(R.string.metadata_current_listeners,
							metaData.currentListeners, metaData.uniqueListeners) +
					newline + getString(R.string.metadata_peak_listeners,
							metaData.peakListeners) +
					newline + getString(R.string.metadata_max_listeners,
							metaData.maxListeners) +
					newline + getString(R.string.metadata_bitrate,
							metaData.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Fetched track info is shown as the tag listener shows tags: an empty title falls back to the
	 * item's own.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		// Clearing the pending item and task first means a rotation from here on will not restart
		// the fetch; the dialog swap is posted to the handler so it runs on the main thread.
		onTrackInfoReady(this);
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// All info fields are cleared first so a stream section left from an earlier fetch
				// is not shown.
				onClearTrackInfo(Audio472668.this);
				trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
				trackInfoArtist = info.artist;
				trackInfoAlbum = info.album;
				trackInfoYear = info.year;
				trackInfoDescription = item.description;
				onResetTrackInfoOverlayPosition(Audio472668.this);
				showingTrackInfo = true;
				showDialog(DIALOG_AUDIO_TRACK_INFO);
			}
		});
	}

	static void onClearTrackInfo(Audio472668 activity) {
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
	}

	static void onResetTrackInfoOverlayPosition(Audio472668 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * The fetch is over: nothing is pending any more.
	 */
	static void onTrackInfoReady(Audio472668 activity) {
		activity.pendingTrackItem = null;
		activity.trackInfoTask = null;
	}

	/**
	 * Works like the overload above but fills the fields through setTrackInfo from stream
	 * metadata; the pending fetch is cleared at once and the dialog swap is posted.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metaData) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, metaData);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_AUDIO_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}
}
