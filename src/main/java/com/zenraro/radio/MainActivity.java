/*
 * Runs the main screen of a radio-streaming app. A background task downloads a JSON station list,
 * reads an ads flag from its first character, marks favourites from a database and builds the
 * genre menu, then shows the stations in a RecyclerView grid or list with native ads spliced in.
 * Tapping a station saves it to preferences and streams it through one static ExoPlayer, which
 * outlives any single activity instance. Recording, the sleep timer and the foreground
 * notification run in services started by intent. The activity hears back from them through two
 * broadcast receivers, which are registered only between onResume and onPause.
 */
package com.zenraro.radio;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenraro.radio.kurdish.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

/**
 * UI state lives in instance fields. The player, its listener, the resumed flag and timerActive
 * are static, so they survive a recreated activity and other classes can reach them through the
 * public static methods below.
 */
public class MainActivity extends Activity {
    /**
     * Set true in onResume and set false only in onDestroy, so it stays true while the activity is
     * paused or stopped.
     */
    private static boolean resumed;
    /**
     * One player for the whole process. getPlayer builds it lazily from the application context,
     * and releasePlayer sets it back to null so the next getPlayer builds a fresh one.
     */
    private static SimpleExoPlayer player;
    /**
     * Holds the listener that the most recent playStation added, so the next playStation can
     * remove it before adding its own.
     */
    private static Player.Listener playerListener;
    /**
     * 0 shows a four-column grid and 1 a vertical list. The mode button flips it, and
     * displayStations reads it whenever it builds a layout manager and adapter.
     */
    private int viewMode = 0;
    /**
     * Either 0 or 1, toggled by the privacy button. It is passed to each new StationAdapter; the
     * icon shows night for 1 and day for 0.
     */
    private int nightMode = 0;
    /**
     * Is 1 only while the list from LoadFavouritesTask is on screen, and every other display path
     * resets it to 0. FavouriteToggleTask reads it to decide whether a removal must redraw the
     * favourites list.
     */
    private int favouritesMode;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    private NativeAd nativeAd;
    private StationAdapter stationAdapter;
    /**
     * Loaded native ads waiting to be spliced into lists by injectNativeAds. loadNativeAd adds
     * each loaded ad three times, so a single ad can fill up to three slots in one list.
     */
    private ArrayList<NativeAd> nativeAds = new ArrayList<NativeAd>();
    /**
     * Station list from the server, typed as Object so ad entries can share lists with Station
     * entries. FetchStationsTask replaces it outright, and it is the source list for every filter,
     * search and favourites view.
     */
    private ArrayList<Object> stations = new ArrayList<Object>();
    /**
     * Category popup entries filled by FetchStationsTask: first the ALL entry carrying the station
     * count, then OTHER RADIO when it applies, then the other genres in first-seen order.
     */
    private ArrayList<String> genres = new ArrayList<String>();
    private ProgressBar progressBar;
    private Button playPauseButton;
    private TextView titleText;
    private TextView messageText;
    private EditText searchInput;
    private SeekBar volumeBar;
    private LinearLayout modeLayout;
    private ImageView modeIcon;
    private LinearLayout privacyLayout;
    private ImageView privacyIcon;
    private LinearLayout recordLayout;
    private ImageView recordIcon;
    private LinearLayout adHintLayout;
    private TextView countdownText;
    private RelativeLayout titleLayout;
    private RelativeLayout searchLayout;
    private ImageView clockIcon;
    private ImageView categoryIcon;
    private ImageView searchIcon;
    private ImageView closeIcon;
    private ImageView backIcon;
    private ImageView favouriteIcon;
    private FastScrollRecyclerView recyclerView;
    private LinearLayout rateLayout;
    /**
     * Sleep-timer flag. It is static, so it survives activity recreation and can be set through
     * setTimerActive. It picks the clock icon colour and the timer toggle's initial state.
     */
    static boolean timerActive;
    /**
     * Minutes staged in the timer dialog. They reach the countdown service only when OK is pressed
     * while timerPending is set.
     */
    int timerMinutes = 60;
    /**
     * Set whenever the dialog stages a new duration, and cleared once OK starts the countdown or
     * the timer is turned off. Pressing OK on an unchanged running timer therefore does not
     * restart the service.
     */
    boolean timerPending = false;
    /**
     * Set by the interstitial's onAdLoaded and cleared when loadInterstitialAd starts a new load.
     * playStation shows the ad only while this flag is true.
     */
    boolean interstitialReady = false;
    /**
     * Set only when ringing paused a stream that was really playing. Going idle then resumes only
     * what the call stopped, and never a stream the user had paused.
     */
    boolean pausedForCall = false;
    /**
     * Starts true so that no ad loads before the server's flag has been read. FetchStationsTask
     * sets it from the first character of the station JSON, and every ad loader returns early
     * while it is true.
     */
    boolean adsHidden = true;
    /**
     * Pauses the stream when the phone rings and resumes it when the phone goes idle.
     * CALL_STATE_OFFHOOK matches neither branch, so answering a call keeps the pause and hanging
     * up resumes. Any exception from the player is swallowed here.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            try {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    // Only a playing, READY stream is paused. If playback is buffering or already
                    // paused, pausedForCall stays false and the later idle state changes nothing.
                    if (player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {
                        player.setPlayWhenReady(false);
                        setPlayButtonState(false);
                        pausedForCall = true;
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    // Resuming also needs the player to still exist and still be ready. The flag is
                    // cleared only on an actual resume.
                    if (player != null && !player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY && pausedForCall) {
                        player.setPlayWhenReady(true);
                        setPlayButtonState(true);
                        pausedForCall = false;
                    }
                }
            } catch (Exception e) {

            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
    TextView timerText;
    RadioButton timer10Radio;
    RadioButton timer20Radio;
    RadioButton timer30Radio;
    RadioButton timer60Radio;
    Button timerOkButton;
    CustomToggleButton timerToggle;
    EditText timerMinutesInput;

    /**
     * Static setter used by the timer dialog and the countdown receiver. It does not refresh the
     * clock icon, so callers that need the icon to change follow it with updateClockIcon.
     */
    public static void setTimerActive(boolean timerActive) {
        MainActivity.timerActive = timerActive;
    }

    public static boolean isActivityResumed() {
        return resumed;
    }

    /**
     * Stops and releases the shared player and clears both statics. The next getPlayer then builds
     * a fresh instance, and the next playStation has no stale listener to remove.
     */
    public static void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
            playerListener = null;
        }
    }

    /**
     * Uses stop rather than setPlayWhenReady(false), which leaves the player idle. The play button
     * handler acts only in STATE_READY, so only a new prepare, as playStation does, brings sound
     * back.
     */
    public static void pausePlayer() {
        if (player != null)
            player.stop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Call-state listening is registered before the permission is requested. Request code 101
        // routes the answer to the phone branch of onRequestPermissionsResult, which offers a
        // retry if the user refuses.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && phoneStateListener != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 101);

        // The ads SDK is initialised before any of the ad objects below are created.
        AudienceNetworkAds.initialize(this);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        titleText = findViewById(R.id.txt_title);
        // A TextView with marquee ellipsizing scrolls only while it is selected, which lets long
        // station names run across the title.
        titleText.setSelected(true);

        // Restores the name of the last station played, which playStation saved. On a first launch
        // there is no saved name, so the app name is shown instead.
        String stationName = AppPrefs.getString(MyApplication.getContext(), "station_name");
        if (stationName != null) titleText.setText(stationName);
        else titleText.setText(getString(R.string.app_name));

        favouriteIcon = findViewById(R.id.img_favourite);
        favouriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new LoadFavouritesTask().execute();
            }
        });

        progressBar = findViewById(R.id.prg_loading);

        messageText = findViewById(R.id.txt_message);

        searchLayout = findViewById(R.id.layout_search);

        titleLayout = findViewById(R.id.layout_title);

        searchInput = findViewById(R.id.edt_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Typing is ignored until a list has been displayed and the fetch produced at
                // least one entry.
                if (stationAdapter == null || stations.size() <= 0) return;
                // Every search starts from the full stations list, not the list on screen, so a
                // search after choosing a genre still covers all stations. Matching is a
                // case-insensitive substring test on the trimmed query. For example, " Kurd "
                // becomes "kurd" and matches "Kurd FM".
                String query = searchInput.getText().toString().trim().toLowerCase();
                // Clearing the query brings back the full list.
                if (query.equals("")) {
                    favouritesMode = 0;
                    displayStations(stations);
                } else {
                    ArrayList<Object> filteredStations = new ArrayList<Object>();
                    for (Object object : stations) {
                        // Native ad entries are skipped, so search results never carry ads.
                        if (!(object instanceof Station)) continue;
                        Station station = (Station) object;
                        if (station.name.toLowerCase().contains(query)) filteredStations.add(object);
                    }
                    favouritesMode = 0;
                    displayStations(filteredStations);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        modeLayout = findViewById(R.id.layout_mode);
        modeIcon = findViewById(R.id.img_mode);
        modeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode toggle is ignored before the first list is loaded. It redisplays the
                // adapter's current items, so the active filter and any injected ads stay in
                // place.
                if (stationAdapter == null || stations.size() == 0) return;
                if (viewMode == 0) {
                    viewMode = 1;
                    modeIcon.setBackgroundResource(R.drawable.ic_grid);
                } else {
                    viewMode = 0;
                    modeIcon.setBackgroundResource(R.drawable.ic_list);
                }
                // A new adapter is needed because viewMode is passed to the StationAdapter
                // constructor, not set on an existing adapter.
                displayStations(stationAdapter.getItems());
            }
        });

        privacyLayout = findViewById(R.id.layout_privacy);
        privacyIcon = findViewById(R.id.img_privacy);
        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stationAdapter == null || stations.size() == 0) return;
                if (nightMode == 0) {
                    nightMode = 1;
                    privacyIcon.setBackgroundResource(R.drawable.ic_night);
                } else {
                    nightMode = 0;
                    privacyIcon.setBackgroundResource(R.drawable.ic_day);
                }
                // Like the mode toggle, this rebuilds the adapter because nightMode is fixed at
                // construction.
                displayStations(stationAdapter.getItems());
            }
        });

        closeIcon = findViewById(R.id.img_close);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restores the normal toolbar, hides the keyboard and shows the full list again.
                // The search text is left in the field, and the title is rebuilt from stationCount
                // so it matches the first genre menu entry.
                searchLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.VISIBLE);
                backIcon.setVisibility(View.GONE);
                clockIcon.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.VISIBLE);
                favouriteIcon.setVisibility(View.VISIBLE);
                categoryIcon.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                titleText.setText("- ALL RADIO STATIONS [ " + stationCount(stations) + " ]");
                favouritesMode = 0;
                displayStations(stations);
            }
        });

        clockIcon = findViewById(R.id.img_clock);
        // The icon is set as soon as it is found, because timerActive may already be true from an
        // earlier activity instance.
        updateClockIcon();
        clockIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimerDialog();
            }
        });

        searchIcon = findViewById(R.id.img_search);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.GONE);
                searchInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        categoryIcon = findViewById(R.id.img_category);
        categoryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCategoryMenu(view);
            }
        });

        backIcon = findViewById(R.id.img_back);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the favourites view: it restores the ALL title and the toolbar icons that
                // LoadFavouritesTask hid, then shows the full list.
                titleText.setText("- ALL RADIO STATIONS [ " + stationCount(stations) + " ]");
                searchLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.VISIBLE);
                backIcon.setVisibility(View.GONE);
                clockIcon.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.VISIBLE);
                favouriteIcon.setVisibility(View.VISIBLE);
                categoryIcon.setVisibility(View.VISIBLE);
                favouritesMode = 0;
                displayStations(stations);
            }
        });

        playPauseButton = findViewById(R.id.btn_play_pause);
        // getPlayer makes sure a player exists before its state is read. A player that survived
        // from an earlier instance may already be playing, so the button starts out showing that
        // state.
        getPlayer();
        if (player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {
            setPlayButtonState(true);
        } else {
            setPlayButtonState(false);
        }
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pausing while record_is_running asks first, because that dialog's Stop also ends
                // the recording. Resuming happens only from STATE_READY, so a tap on an idle or
                // buffering player does nothing.
                if (player == null) return;
                if (player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {
                    if (AppPrefs.getBoolean(MainActivity.this, "record_is_running")) {
                        showStopRecordingDialog();
                        return;
                    }
                    player.setPlayWhenReady(false);
                    setPlayButtonState(false);
                } else if (player.getPlaybackState() == Player.STATE_READY) {
                    player.setPlayWhenReady(true);
                    setPlayButtonState(true);
                }
            }
        });

        volumeBar = findViewById(R.id.sb_volume);
        // Bar positions match STREAM_MUSIC volume steps one-to-one. Any failure leaves the bar
        // unwired instead of aborting onCreate.
        try {
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        // Flags of 0 change the volume without showing the system volume UI.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } catch (Exception e) {
        }

        recordLayout = findViewById(R.id.layout_record);
        recordIcon = findViewById(R.id.img_record);
        // setRecordIcon stores the chosen drawable as the view's tag, and the click handler below
        // reads that tag to tell whether recording is running.
        setRecordIcon(AppPrefs.getBoolean(MainActivity.this, "record_is_running"));
        recordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The white drawable means idle. Starting a recording is allowed only while a
                // stream is actually playing, and on Android M and later the runtime permissions
                // are checked first.
                if ((int) recordIcon.getTag() == R.drawable.ic_record_white) {
                    if (player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) checkRecordPermissions();
                        else showRecordNameDialog();
                    } else {
                        showToast("Play a radio to start recording", Toast.LENGTH_SHORT);
                    }
                } else {
                    // Any other tag means a recording is running, so the tap stops it.
                    setRecordIcon(false);
                    stopRecording();
                }
            }
        });

        rateLayout = findViewById(R.id.layout_rate);
        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Menu actions are matched by their title strings, so the titles added here and
                // the strings compared below must stay identical.
                PopupMenu menu = new PopupMenu(MainActivity.this, view);
                menu.getMenu().add("GO TO FIVE STARS");
                menu.getMenu().add("CONTACT US");
                menu.getMenu().add("SHARE ON SOCIAL NETWORKS");
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        String selection = menuItem.getTitle().toString();
                        if (selection.equals("GO TO FIVE STARS")) {
                            try {
                                // Tries the store app's market scheme first. If no activity
                                // handles it, it falls back to the web page for the same package.
                                Uri uri = Uri.parse("market://details?id=" + MyApplication.getContext().getPackageName());
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + MyApplication.getContext().getPackageName()));
                                startActivity(intent);
                            }
                        } else if (selection.equals("SHARE ON SOCIAL NETWORKS")) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "❤ Hello I Like This Application ❤\n\n" + "❤ " + getString(R.string.app_name) + " ❤\n\n Can You Try it ?.");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + MyApplication.getContext().getPackageName());
                            startActivity(Intent.createChooser(sendIntent, "Share this App via"));
                        } else if (selection.equals("CONTACT US")) {
                            sendFeedbackEmail("feedback@mail.example");
                        }
                        return true;
                    }
                });
                menu.show();
            }
        });

        adHintLayout = findViewById(R.id.layout_ad_hint);

        countdownText = findViewById(R.id.txt_5);

        // The interstitial is shown only from playStation, after its countdown hint. The listener
        // only tracks readiness and preloads the next ad.
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial_id));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Preloads the next ad as soon as one is shown. The load clears interstitialReady,
                // so the ad already shown is not offered again.
                loadInterstitialAd();
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                interstitialReady = true;
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        // adsHidden is still true here, so this call returns at once. The first real load comes
        // from playStation once the server flag has enabled ads.
        loadInterstitialAd();

        // The banner is added at the top of the bottom bar and kept hidden until onAdLoaded makes
        // it visible. onResume retries the load while it is still hidden.
        bannerAd = new AdView(this, getString(R.string.fb_banner_id), AdSize.BANNER_HEIGHT_50);
        LinearLayout layoutBottom = findViewById(R.id.layout_bottom);
        layoutBottom.addView(bannerAd, 0);
        bannerAd.setVisibility(View.GONE);
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                bannerAd.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        new FetchStationsTask().execute();
    }

    @Override
    public void onDestroy() {
        resumed = false;
        if (stations != null) stations.clear();
        if (nativeAds != null) nativeAds.clear();
        if (genres != null) genres.clear();
        if (bannerAd != null) bannerAd.destroy();
        if (interstitialAd != null) interstitialAd.destroy();
        if (nativeAd != null) nativeAd.destroy();
        if (stationAdapter != null) stationAdapter.release();
        if (player == null || !player.getPlayWhenReady() || player.getPlaybackState() != Player.STATE_READY) {
            try {
                releasePlayer();
                stopForegroundNotification();
                stopCountdown();
                unregisterPhoneListener();
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        Snackbar snack;
        boolean audioAccept;
        boolean storageAccept;
        switch (requestCode) {
            case 100:
                // An empty grantResults array means the request was interrupted, and nothing
                // happens.
                if (grantResults.length > 0) {
                    // Index 0 is storage and index 1 the microphone, the same order
                    // checkRecordPermissions uses when it requests them.
                    audioAccept = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    storageAccept = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (!(audioAccept && storageAccept)) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                            snack = Snackbar.make(findViewById(android.R.id.content), "Grant Storage & Microphone Permissions for recording", Snackbar.LENGTH_LONG);
                            snack.setAction("ENABLE", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 100);
                                }
                            });
                            snack.show();
                        } else {
                            // No rationale after a refusal means the system will not show the
                            // request dialog again, so the only way forward is the app's settings
                            // page.
                            snack = Snackbar.make(findViewById(android.R.id.content), "Go to Settings and grant Permissions to use this feature", Snackbar.LENGTH_LONG);
                            snack.setAction("SETTING", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(intent);
                                }
                            });
                            snack.show();
                        }
                    } else showRecordNameDialog();
                }
                break;
            case 101:
                if (grantResults.length > 0) {
                    boolean phoneAccept = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (!phoneAccept) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                            snack = Snackbar.make(findViewById(android.R.id.content), "Need Phone Permission to pause music on incoming calls", Snackbar.LENGTH_LONG);
                            snack.setAction("ENABLE", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
                                }
                            });
                            snack.show();
                        }
                    }
                }
                break;
            case 102:
                if (grantResults.length > 0) {
                    storageAccept = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // Granted storage goes straight on to listing the recordings folder, as
                    // loadFavouritesWithPermission does when the permission already exists.
                    if (storageAccept) new LoadStationsTask("FAV RADIO").execute();
                    else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            snack = Snackbar.make(findViewById(android.R.id.content), "Please grant Storage Permission to show records", Snackbar.LENGTH_LONG);
                            snack.setAction("ENABLE", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                                }
                            });
                            snack.show();
                        } else {
                            snack = Snackbar.make(findViewById(android.R.id.content), "Go to Settings and grant Storage Permission to use this feature", Snackbar.LENGTH_LONG);
                            snack.setAction("SETTING", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(intent);
                                }
                            });
                            snack.show();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        resumed = true;
        updateClockIcon();
        registerReceiver(countdownReceiver, new IntentFilter("com.zenraro.radio.countdown_br"));
        registerReceiver(recordReceiver, new IntentFilter("com.zenraro.radio.record_countdown_br"));
        // Reloads the banner only while it is still hidden, and the native ad only when none is
        // held.
        if (bannerAd.getVisibility() != View.VISIBLE) loadBannerAd();
        if (nativeAds.size() == 0) loadNativeAd();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        unregisterReceiver(countdownReceiver);
        unregisterReceiver(recordReceiver);
        super.onPause();
    }

    /**
     * Counts only Station entries, so injected ads do not inflate the counts shown in titles and
     * in the ALL menu entry.
     */
    private int stationCount(ArrayList<Object> list) {
        int count = 0;
        for (Object object : list) if (object instanceof Station) count++;
        return count;
    }

    /**
     * Returns a value from min up to, but not including, max. randomInRange(1, 6) gives 1 to 5, so
     * the test for 1 in playStation is a one-in-five chance. When max is not greater than min,
     * nextInt throws and 1 is returned.
     */
    private int randomInRange(int min, int max) {
        try {
            return new Random().nextInt(max - min) + min;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Each genre string is both the menu title and the filter key. The chosen title becomes the
     * screen title and goes to LoadStationsTask, except FAV RADIO, which first goes through the
     * storage permission check.
     */
    private void showCategoryMenu(View view) {
        PopupMenu menu = new PopupMenu(MainActivity.this, view);
        for (String genre : genres) menu.getMenu().add(genre);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String selection = menuItem.getTitle().toString();
                titleText.setText(selection);
                if (selection.equals("FAV RADIO")) loadFavouritesWithPermission();
                else new LoadStationsTask(selection).execute();
                return true;
            }
        });
        menu.show();
    }

    /**
     * Cuts the name at the first ".mp3" and trims it. For example, " My Show.mp3" gives "My Show".
     * For a name without ".mp3", indexOf returns -1, substring throws, and the trimmed whole name
     * is returned.
     */
    public String stripMp3Extension(String string) {
        try {
            return string.substring(0, string.indexOf(".mp3")).trim();
        } catch (Exception e) {
            return string.trim();
        }
    }

    /**
     * DeleteRecordTask rebuilds the file name as station.name plus ".mp3". This relies on the name
     * having come from stripMp3Extension when the folder was listed.
     */
    private void showRemoveDialog(Station station) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Remove recorded Radio");
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new DeleteRecordTask(station.name).execute();
            }
        });
        builder.setMessage("Do you want to remove " + station.name + " from Records ?.");
        builder.show();
    }

    /**
     * Builds a toast from a custom layout so every message looks the same. The toast uses the
     * application context, not this activity.
     */
    private void showToast(final String message, final int duration) {
        View view = getLayoutInflater().inflate(R.layout.view_custom_toast, findViewById(R.id.layout_root));
        TextView textView = view.findViewById(R.id.txt_message);
        textView.setText(message);
        Toast toast = new Toast(MyApplication.getContext());
        toast.setDuration(duration);
        toast.setView(view);
        toast.show();
    }

    /**
     * Receives FetchStationsTask's result. An empty list is reported as a server error when the
     * device is online, and as a missing network otherwise. A non-empty list starts ad loading,
     * with the native ad delayed by 10000 ms. adsHidden has already been set from the same fetch,
     * so the loaders follow the server's choice.
     */
    private void showStations(ArrayList<Object> stations) {
        hideProgress();
        favouritesMode = 0;
        displayStations(stations);
        if (stations.size() > 0) {
            hideMessage();
            loadBannerAd();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    loadNativeAd();
                }
            }, 10000);
        } else if (AppPrefs.isOnline(MyApplication.getContext())) {
            showMessage(getString(R.string.server_error));
        } else {
            showMessage(getString(R.string.no_network_connection_message));
            showToast(getString(R.string.no_network_connection_toast), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Builds a new layout manager and a new StationAdapter on every call, after removing old
     * decorations so grid spacing does not stack. The click listeners capture this call's list, so
     * positions are looked up in the list handed in here.
     */
    private void displayStations(final ArrayList<Object> list) {
        try {
            clearItemDecorations();
            if (viewMode == 0) {
                // In the four-column grid a native ad takes three of the four columns.
                GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // NO_POSITION is answered with 1 before any list lookup. Otherwise a
                        // native ad returns 3 and everything else returns 1.
                        if (position == RecyclerView.NO_POSITION) return 1;
                        return list.get(position) instanceof NativeAd ? 3 : 1;
                    }
                });
                // Only the grid gets a spacing decoration. The list path adds none, which is why
                // clearItemDecorations runs before either path.
                recyclerView.addItemDecoration(new GridSpacingDecoration(20, 4));
                recyclerView.setLayoutManager(layoutManager);
                stationAdapter = new StationAdapter(MainActivity.this, list, viewMode, nightMode);
                recyclerView.setAdapter(stationAdapter);
            } else {
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);
                stationAdapter = new StationAdapter(MainActivity.this, list, viewMode, nightMode);
                recyclerView.setAdapter(stationAdapter);
            }
            RecyclerItemClicks.from(recyclerView).setOnItemClickListener(new RecyclerItemClicks.ItemClickListener() {
                @Override
                public void onItemClick(RecyclerView recyclerView, int position, View view) {
                    // NO_POSITION means no item was hit, so the click is ignored.
                    if (position == RecyclerView.NO_POSITION) return;
                    try {
                        // Entries that are not Stations, such as native ads, fall through and the
                        // click does nothing.
                        Object object = list.get(position);
                        if (object instanceof Station) {
                            Station station = (Station) object;
                            if (station.kind == 1) { // promoted app, opens its store page
                                Uri uri = null;
                                try {
                                    uri = Uri.parse("market://details?id=" + station.link);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    uri = Uri.parse("https://play.google.com/store/apps/details?id=" + station.link);
                                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                }
                            } else playStation(station);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // A long press on a kind 0 station offers to toggle its favourite state, and on a kind
            // 2 recording offers deletion. Any other entry still consumes the press without doing
            // anything.
            RecyclerItemClicks.from(recyclerView).setOnItemLongClickListener(new RecyclerItemClicks.ItemLongClickListener() {
                @Override
                public boolean onItemLongClick(RecyclerView recyclerView, int position, View view) {
                    if (position == RecyclerView.NO_POSITION) return false;
                    try {
                        Object object = list.get(position);
                        if (object instanceof Station) {
                            Station station = (Station) object;
                            if (station.kind == 0) showFavouriteDialog(station);
                            else if (station.kind == 2) showRemoveDialog(station);
                        }
                        return true;
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    private void setPlayButtonState(boolean playing) {
        if (playPauseButton == null) return;
        playPauseButton.setBackgroundResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    private void playStation(Station station) {
        // Guards run first. A recording (kind 2) cannot be played while recording runs, and online
        // streams need a network while recordings do not. After the guards, the station is saved
        // to preferences, the interstitial counter is advanced and the shared player is prepared
        // again.
        try {
            if (AppPrefs.getBoolean(MainActivity.this, "record_is_running") && station.kind == 2) {
                showToast("Please finish recording first", Toast.LENGTH_SHORT);
                return;
            }
            if (station.kind != 2 && !AppPrefs.isOnline(MyApplication.getContext())) {
                showToast(getString(R.string.no_network_connection_message), Toast.LENGTH_SHORT);
                return;
            }
            titleText.setText(station.name);
            // These preferences let a later launch restore the title, and other components can
            // read the current station from them.
            AppPrefs.putString(MyApplication.getContext(), "station_name", station.name);
            AppPrefs.putString(MyApplication.getContext(), "station_url", station.link);
            AppPrefs.putString(MyApplication.getContext(), "station_logo", station.logo);
            // Counts station taps between interstitials. An ad is due at 5 or more, or at exactly
            // 3 with a one-in-five draw. Counts 0 to 2 step up to 3; at 3 a failed draw falls
            // through to the else and stores 4, then 5 forces the ad. If an ad is due but not
            // ready, the counter is kept so the next tap tries again.
            int timesClicked = AppPrefs.getInt(MyApplication.getContext(), "number_click");
            if (timesClicked >= 5 || (timesClicked == 3 && randomInRange(1, 6) == 1)) {
                if (interstitialReady) {
                    adHintLayout.setVisibility(View.VISIBLE);
                    // Shows a six-second hint before the interstitial. Integer division floors the
                    // remaining milliseconds, so a tick with 5999 left shows 5. onFinish hides the
                    // hint and shows the ad.
                    CountDownTimer countDownTimer = new CountDownTimer(6000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            countdownText.setText(millisUntilFinished / 1000 + "");
                        }

                        @Override
                        public void onFinish() {
                            adHintLayout.setVisibility(View.GONE);
                            interstitialAd.show();
                        }
                    };
                    countDownTimer.start();
                    // The counter resets only when an ad has actually been scheduled.
                    AppPrefs.putInt(MyApplication.getContext(), "number_click", 0);
                } else {
                    loadInterstitialAd();
                }
            } else {
                AppPrefs.putInt(MyApplication.getContext(), "number_click", timesClicked + 1);
            }
            stationAdapter.notifyDataSetChanged();
            String streamUrl = station.link;
            Uri streamUri = Uri.parse(streamUrl);
            // Both sources are built from the same URI and factory, and only the one chosen by the
            // .m3u8 test below is prepared. Util.getUserAgent combines the given name with app and
            // library version details.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "player.radiogalaxy"));
            ProgressiveMediaSource progressiveSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(streamUri));
            HlsMediaSource hlsSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(streamUri));
            getPlayer();
            // Each station replaces the previous station's listener, so one listener reports.
            if (playerListener != null) player.removeListener(playerListener);
            // This listener drives the spinner and the button. Buffering shows progress, playing
            // and READY shows pause and starts the notification service, and every other state
            // shows play.
            player.addListener(playerListener = new Player.Listener() {
                @Override
                public void onTimelineChanged(Timeline timeline, int reason) {
                }

                @Override
                public void onTracksChanged(Tracks tracks) {
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // Buffering also falls through to the play icon, so a stall in the middle of a
                    // stream shows play until READY returns.
                    if (playbackState == Player.STATE_BUFFERING) showProgress();
                    else if (playWhenReady && playbackState == Player.STATE_READY) {
                        hideProgress();
                        setPlayButtonState(true);
                        startForegroundNotification();
                        return;
                    } else hideProgress();
                    setPlayButtonState(false);
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    hideProgress();
                    setPlayButtonState(false);
                    if (!AppPrefs.isOnline(MyApplication.getContext())) {
                        showToast("No network connection", Toast.LENGTH_SHORT);
                        return;
                    }
                    showToast("Sorry? This station is offline now.", Toast.LENGTH_SHORT);
                }
            });
            // ".m3u8" anywhere in the URL selects HLS, including when a query string follows it.
            // Every other URL, including a local recording path, is played as a progressive
            // stream.
            if (streamUrl.contains(".m3u8")) {
                player.prepare(hlsSource);
            } else {
                player.prepare(progressiveSource);
            }
            // After prepare, setPlayWhenReady starts playback as soon as the source is ready, and
            // the listener then reports READY.
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            showToast("An unknown error occurred. Please restart app.", Toast.LENGTH_SHORT);
        }
    }

    private void showMessage(String message) {
        if (messageText != null) {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(message);
        }
    }

    /**
     * Keeps the tag in step with the drawable, because the record button's click handler reads the
     * tag rather than the preference.
     */
    private void setRecordIcon(boolean isRecording) {
        if (recordIcon == null) return;
        int image = isRecording ? R.drawable.ic_record_red : R.drawable.ic_record_white;
        recordIcon.setBackgroundResource(image);
        recordIcon.setTag(image);
    }

    private void showProgress() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Lazily builds the shared player. It is built from the application context, so it is not tied
     * to this activity.
     */
    public ExoPlayer getPlayer() {
        if (player == null) player = new SimpleExoPlayer.Builder(getApplicationContext()).build();
        return player;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkRecordPermissions() {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) + ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 100);
            return;
        }
        showRecordNameDialog();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void loadFavouritesWithPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            return;
        }
        new LoadStationsTask("FAV RADIO").execute();
    }

    /**
     * Disables the controls that depend on the station list while FetchStationsTask runs.
     * enableControls turns them back on in onPostExecute.
     */
    private void disableControls() {
        playPauseButton.setEnabled(false);
        favouriteIcon.setEnabled(false);
        categoryIcon.setEnabled(false);
        searchIcon.setEnabled(false);
    }

    private void enableControls() {
        playPauseButton.setEnabled(true);
        favouriteIcon.setEnabled(true);
        categoryIcon.setEnabled(true);
        searchIcon.setEnabled(true);
    }

    private void hideProgress() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    private void hideMessage() {
        if (messageText != null) messageText.setVisibility(View.GONE);
    }

    /**
     * The service does the timing and reports back by broadcast, which countdownReceiver handles.
     */
    public void startCountdown(int countdownMinutes) {
        Intent countDownService = new Intent(this, CountDownService.class);
        countDownService.putExtra("countdown_minutes", countdownMinutes);
        startService(countDownService);
    }

    /**
     * Writes record_is_running before starting the service, so the play button and playStation see
     * it at once. stopRecording clears it.
     */
    public void startRecording(int countdownMinutes, String outputFileName) {
        AppPrefs.putBoolean(MainActivity.this, "record_is_running", true);
        Intent recordService = new Intent(this, RecordService.class);
        recordService.putExtra("record_countdown_minutes", countdownMinutes);
        recordService.putExtra("record_file_name", outputFileName);
        startService(recordService);
        showToast("Start recording", Toast.LENGTH_SHORT);
    }

    /**
     * Creates a new NativeAd on each call and replaces the field. onAdLoaded ignores a callback
     * from an ad that is no longer the current one, so a replaced request cannot add its ad.
     */
    private void loadNativeAd() {
        if (adsHidden) return;
        nativeAd = new NativeAd(MainActivity.this, getString(R.string.fb_native_id));
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                Log.e("FBAudienceNetwork", "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("FBAudienceNetwork", "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (nativeAd == null || nativeAd != ad) return;
                nativeAds.add(nativeAd);
                nativeAds.add(nativeAd);
                nativeAds.add(nativeAd);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This runs on the UI thread, which the adapter reads its list on, and
                        // inserts into the adapter's current list in place. injectNativeAds then
                        // redisplays that list, because display is true. An ad that loads before
                        // the first list is shown waits in nativeAds.
                        if (stationAdapter != null) injectNativeAds(stationAdapter.getItems(), true);
                    }
                });
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        nativeAd.loadAd();
    }

    /**
     * Splices ads into the given list in place. For example, 60 stations and 3 ads get inserts at
     * 5, 26 and 49. With 3 stations and 3 ads, the insert at 1 makes the size 4, the next index 22
     * is past the end, and only one ad is used.
     */
    private void injectNativeAds(ArrayList<Object> list, boolean display) {
        try {
            if (AppPrefs.getBoolean(MyApplication.getContext(), "is_ads_disable")) return;
            if (nativeAds.size() == 0 || list.size() == 0) return;
            if (list.size() > 1 && list.size() <= 10 && list.get(1) instanceof NativeAd) return;
            if (list.size() > 10 && list.get(5) instanceof NativeAd) return;
            // Long lists (10 or more items) get their first ad at index 5 and shorter ones at
            // index 1, so an injected list holds more than 10 or at most 10 items. The two guards
            // above look at that index for those sizes and skip a list that already has an ad
            // there, so the same list is never injected twice.
            int index = list.size() >= 10 ? 5 : 1;
            // ads are spaced alternately 21 and 23 positions apart
            int delta = 21;
            for (NativeAd nativeAd : nativeAds) {
                // Using <= lets an ad be appended exactly at the end of the list.
                if (index <= list.size()) {
                    list.add(index, nativeAd);
                    index += delta;
                    delta = (delta == 21) ? 23 : 21;
                } else break;
            }
            // Only the path from loadNativeAd passes true. The background tasks pass false and
            // display the list in their own onPostExecute on the UI thread.
            if (display) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayStations(list);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    private void loadBannerAd() {
        if (adsHidden) return;
        bannerAd.loadAd();
    }

    private void loadInterstitialAd() {
        if (adsHidden) return;
        interstitialReady = false;
        interstitialAd.loadAd();
    }

    /**
     * Removes every decoration, always taking index 0, so the grid's spacing is not added again on
     * each redisplay.
     */
    private void clearItemDecorations() {
        if (recyclerView == null) return;
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Stop pauses the stream and ends the recording together. No leaves both running.
     */
    private void showStopRecordingDialog() {
        new AlertDialog.Builder(this).setTitle("Sorry").setMessage("You are recording. Do you want to stop it ?").setPositiveButton("Stop", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                player.setPlayWhenReady(false);
                setPlayButtonState(false);
                setRecordIcon(false);
                stopRecording();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        }).show();
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI is answered only by apps that handle mailto links.
     * resolveActivity checks that one exists before startActivity, so no ActivityNotFoundException
     * is thrown.
     */
    private void sendFeedbackEmail(String emailAddress) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String[] addresses = {emailAddress};
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_TEXT, "❤ Hi,❤ \n\n" + "❤ How can we help you? ❤\n\n");
        intent.putExtra(Intent.EXTRA_SUBJECT, "[FEEDBACK] " + getString(R.string.app_name));
        boolean canHandle = intent.resolveActivity(MyApplication.getContext().getPackageManager()) != null;
        if (canHandle) startActivity(intent);
        else showToast("No Email on Device", Toast.LENGTH_SHORT);
    }

    /**
     * The entered name becomes the output file name passed to RecordService, with a 60-minute
     * limit sent as the countdown extra. The reminder dialog then explains that limit.
     */
    private void showRecordNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        final EditText input = new EditText(MainActivity.this);
        input.requestFocus();
        FrameLayout container = new FrameLayout(MainActivity.this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        input.setLayoutParams(params);
        // Capitalises each word of the record name as it is typed.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        container.addView(input);
        builder.setTitle("Enter record name");
        builder.setView(container);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String recordName = input.getText().toString();
                if (recordName == null || recordName.equals("")) {
                    showToast("Enter record name", Toast.LENGTH_SHORT);
                } else {
                    dialog.dismiss();
                    setRecordIcon(true);
                    startRecording(60, recordName);
                    showRecordReminder();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * The title, the message and the action all follow the station's current favourite flag.
     * FavouriteToggleTask flips it in the database and in memory.
     */
    private void showFavouriteDialog(Station station) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(station.favourite == 0 ? "ADD TO FAVOURITE" : "REMOVE FROM FAVOURITE");
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new FavouriteToggleTask(station).execute();
            }
        });
        builder.setMessage(station.favourite == 0 ? ("Do you want to add\n" + "❤ " + station.name + " ❤\nto Favourite ?") : ("Do you want to remove\n" + "❤ " + station.name + " ❤\nfrom Favourite ?"));
        builder.show();
    }

    /**
     * Shown after each recording start until the user picks Don't show again, which stores
     * flag_record_alert_dialog.
     */
    private void showRecordReminder() {
        if (AppPrefs.getBoolean(MainActivity.this, "flag_record_alert_dialog")) return;
        new AlertDialog.Builder(this).setTitle("Remember").setMessage("The maximum recording time is 60 minutes. I will automatically stop recording in case you forget.").setPositiveButton("Don't show again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AppPrefs.putBoolean(MainActivity.this, "flag_record_alert_dialog", true);
                dialog.dismiss();
            }
        }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        }).show();
    }

    /**
     * Clears the preference before stopping the service, so the play button stops asking about
     * recording at once.
     */
    public void stopRecording() {
        AppPrefs.putBoolean(MainActivity.this, "record_is_running", false);
        Intent recordService = new Intent(this, RecordService.class);
        stopService(recordService);
        showToast("Stop recording", Toast.LENGTH_SHORT);
    }

    /**
     * LISTEN_NONE stops call-state callbacks to this listener.
     */
    public void unregisterPhoneListener() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && phoneStateListener != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    private void updateClockIcon() {
        if (clockIcon == null) return;
        clockIcon.setBackgroundResource(timerActive ? R.drawable.ic_clock_yellow : R.drawable.ic_clock);
    }

    /**
     * Opens a dialog that cannot be cancelled, so OK, which applies the choice, is the only way
     * out. The radios and the toggle only stage timerActive, timerPending and timerMinutes. OK
     * then starts the countdown service or stops it.
     */
    public void showTimerDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.view_timer);
        timer10Radio = dialog.findViewById(R.id.rab10);
        timer20Radio = dialog.findViewById(R.id.rab20);
        timer30Radio = dialog.findViewById(R.id.rab30);
        timer60Radio = dialog.findViewById(R.id.rab60);
        timerOkButton = dialog.findViewById(R.id.btn_ok);
        timerToggle = dialog.findViewById(R.id.tog_timer);
        timerText = dialog.findViewById(R.id.txt_time);
        timerMinutesInput = dialog.findViewById(R.id.edt_edit);
        if (timerActive) {
            timerToggle.setChecked(true, false);
            // Formats the saved remaining minutes as hours and minutes. For example, 7 gives
            // 00:07', 45 gives 00:45', and 125 gives 02:05' (2 hours, 5 minutes).
            int countdownMinutes = AppPrefs.getInt(MyApplication.getContext(), "countdown_remaining");
            String label = "";
            if (countdownMinutes < 10) label = "00:0";
            else if (countdownMinutes >= 10 && countdownMinutes < 60) label = "00:";
            else {
                int hours = countdownMinutes / 60;
                int minutes = countdownMinutes % 60;
                if (minutes < 10) label = "0" + hours + ":0";
                else label = "0" + hours + ":";
                countdownMinutes = minutes;
            }
            label = label + countdownMinutes + "'";
            timerText.setText(label);
        } else {
            timerToggle.setChecked(false, false);
            timerText.setText("");
        }
        timerOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Typed minutes take priority over the radio choice. A value from 10 to 300 arms
                // the timer, while anything else, including non-numeric text, shows the range
                // toast and keeps the dialog open. An empty field falls through to whatever the
                // radios or toggle staged.
                if (!(timerMinutesInput.getText().toString() == null || timerMinutesInput.getText().toString().equals(""))) {
                    try {
                        int minutes = Integer.valueOf(timerMinutesInput.getText().toString());
                        if (minutes < 10 || minutes > 300) {
                            showToast("Oh, enter minutes from 10 to 300", Toast.LENGTH_SHORT);
                            return;
                        } else {
                            MainActivity.setTimerActive(true);
                            timerPending = true;
                            timerMinutes = minutes;
                        }
                    } catch (Exception e) {
                        showToast("Oh, enter minutes from 10 to 300", Toast.LENGTH_SHORT);
                        return;
                    }
                }
                // With the timer on, the service is restarted only when something new was staged.
                // With it off, the countdown is stopped and all timer state is cleared.
                if (MainActivity.timerActive) {
                    if (timerPending) {
                        showToast("Sleep timer is ON for " + timerMinutes + " minutes", Toast.LENGTH_SHORT);
                        AppPrefs.putInt(MyApplication.getContext(), "countdown_remaining", timerMinutes);
                        startCountdown(timerMinutes);
                        timerPending = false;
                        updateClockIcon();
                    }
                } else {
                    showToast("Sleep timer is OFF", Toast.LENGTH_SHORT);
                    timerPending = false;
                    timerMinutes = 0;
                    stopCountdown();
                    timerText.setText("");
                    updateClockIcon();
                }
                dialog.dismiss();
            }
        });
        // Switching on defaults to 60 minutes and selects that radio. Switching off only clears
        // the staged state, which OK then applies by stopping the service.
        timerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    MainActivity.setTimerActive(true);
                    timerPending = true;
                    timerMinutes = 60;
                    timer10Radio.setChecked(false);
                    timer20Radio.setChecked(false);
                    timer30Radio.setChecked(false);
                    timer60Radio.setChecked(true);
                    timerText.setText("00:59'");
                } else {
                    MainActivity.setTimerActive(false);
                    timer10Radio.setChecked(false);
                    timer20Radio.setChecked(false);
                    timer30Radio.setChecked(false);
                    timer60Radio.setChecked(false);
                    timerText.setText("");
                }
            }
        });
        // Each radio stages its minutes, unchecks the other three and turns the toggle on. The
        // label shows one minute less than the choice, for example 00:09' for 10.
        timer10Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setTimerActive(true);
                timerPending = true;
                timerMinutes = 10;
                timer20Radio.setChecked(false);
                timer30Radio.setChecked(false);
                timer60Radio.setChecked(false);
                timerToggle.setChecked(true, false);
                timerText.setText("00:09'");
            }
        });
        // Same staging as the 10-minute radio, for 20 minutes.
        timer20Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setTimerActive(true);
                timerPending = true;
                timerMinutes = 20;
                timer10Radio.setChecked(false);
                timer30Radio.setChecked(false);
                timer60Radio.setChecked(false);
                timerToggle.setChecked(true, false);
                timerText.setText("00:19'");
            }
        });
        // Same staging as the 10-minute radio, for 30 minutes.
        timer30Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setTimerActive(true);
                timerPending = true;
                timerMinutes = 30;
                timer20Radio.setChecked(false);
                timer10Radio.setChecked(false);
                timer60Radio.setChecked(false);
                timerToggle.setChecked(true, false);
                timerText.setText("00:29'");
            }
        });
        // Same staging as the 10-minute radio, for 60 minutes.
        timer60Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setTimerActive(true);
                timerPending = true;
                timerMinutes = 60;
                timer20Radio.setChecked(false);
                timer30Radio.setChecked(false);
                timer10Radio.setChecked(false);
                timerToggle.setChecked(true, false);
                timerText.setText("00:59'");
            }
        });
        dialog.show();
    }

    /**
     * Called each time the player reaches READY with playWhenReady set. The action string tells
     * NotificationService which operation to perform.
     */
    public void startForegroundNotification() {
        Intent notificationService = new Intent(this, NotificationService.class);
        notificationService.setAction("com.zenraro.radio.action.startforeground");
        startService(notificationService);
    }

    /**
     * Uses startService with a stop action rather than stopService, so NotificationService handles
     * the request itself.
     */
    public void stopForegroundNotification() {
        Intent notificationService = new Intent(this, NotificationService.class);
        notificationService.setAction("com.zenraro.radio.action.stopforeground");
        startService(notificationService);
    }

    /**
     * Stops the service and resets every piece of timer state. It writes 0 to countdown_remaining
     * so a reopened dialog does not show a stale time, but it leaves the clock icon to the caller.
     */
    public void stopCountdown() {
        Intent countDownService = new Intent(this, CountDownService.class);
        stopService(countDownService);
        MainActivity.setTimerActive(false);
        timerPending = false;
        timerMinutes = 0;
        AppPrefs.putInt(MyApplication.getContext(), "countdown_remaining", timerMinutes);
    }

    /**
     * Handles broadcasts from the recording service. When its limit is reached, the icon goes back
     * to idle and a toast explains why.
     */
    private BroadcastReceiver recordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getExtras() == null) return;
            boolean finished = intent.getBooleanExtra("record_countdown_finished", false);
            // Only the finished flag is acted on. The elapsed count is not used.
            if (finished) {
                setRecordIcon(false);
                showToast("Maximum time, recording finished", Toast.LENGTH_SHORT);
            }
        }
    };

    /**
     * The intent's countdown_remaining extra is in milliseconds, unlike the preference of the same
     * name, which holds minutes.
     */
    private BroadcastReceiver countdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getExtras() == null) return;
            long millisUntilFinished = intent.getLongExtra("countdown_remaining", 0);
            boolean countdownFinished = intent.getBooleanExtra("countdown_finished", false);
            // On finish, the timer state and the clock icon are reset and the button shows play.
            // The stream itself is not touched here.
            if (countdownFinished) {
                MainActivity.setTimerActive(false);
                timerPending = false;
                timerMinutes = 0;
                stopCountdown();
                setPlayButtonState(false);
                updateClockIcon();
            } else {
                if (timerText != null) {
                    // For example, 3725000 ms is 62 minutes and shows 01:02'; 540000 ms is 9
                    // minutes and shows 00:09'. timerText belongs to the most recent timer dialog,
                    // so it is null until one has been opened.
                    int min = (int) (millisUntilFinished / 1000/60);
                    String label = "";
                    if (min < 10) label = "00:0";
                    else if (min >= 10 && min < 60) label = "00:";
                    else {
                        int hours = min / 60;
                        min = min % 60;
                        if (min < 10) label = "0" + hours + ":0";
                        else label = "0" + hours + ":";
                    }
                    label = label + min + "'";
                    timerText.setText(label);
                }
            }
        }
    };

    /**
     * Casts both sides to Station, so it is only given lists built without ads, as the sort branch
     * of LoadStationsTask does. String.compareTo on the trimmed names is case-sensitive, so
     * uppercase letters sort before lowercase.
     */
    public class StationNameComparator implements Comparator<Object> {
        @Override
        public int compare(Object objectOne, Object objectTwo) {
            return ((Station) objectOne).name.trim().compareTo(((Station) objectTwo).name.trim());
        }
    }

    /**
     * Downloads the station JSON, strips the ads flag, parses the stations, marks favourites from
     * the database and builds the genre menu, all on a background thread. onPostExecute hands the
     * result to showStations. stations, genres and adsHidden are written on that background
     * thread.
     */
    class FetchStationsTask extends AsyncTask<Void, Void, ArrayList<Object>> {
        @Override
        protected ArrayList<Object> doInBackground(Void... param) {
            try {
                String urlJsonString = AppPrefs.getString(MyApplication.getContext(), "stations_url");
                // A URL saved under stations_url takes precedence over the built-in default.
                if (urlJsonString == null) urlJsonString = "https://data.example/radio/stations.json";
                String json = AppPrefs.fetchText(urlJsonString);
                if (json != null) {
                    // the first character is the ads flag: '1' hides ads, '0' shows them
                    String adsFlag = json.substring(0, 1);
                    // For example, "1[...]" hides ads and parses "[...]", "0[...]" shows ads and
                    // parses "[...]", and "[..." with no flag shows ads and parses the text
                    // unchanged. An empty body throws in substring, and the exception is caught.
                    if (adsFlag.equals("1")) {
                        adsHidden = true;
                        json = json.substring(1);
                    } else if (!adsFlag.equals("0")) {
                        adsHidden = false;
                    } else {
                        adsHidden = false;
                        json = json.substring(1);
                    }
                    Gson gson = new GsonBuilder().create();
                    TypeToken<ArrayList<Station>> type = new TypeToken<ArrayList<Station>>() {
                    };
                    // The parsed list replaces stations outright. Ads can later be injected into
                    // this same list object, through the ALL filter and loadNativeAd, which is why
                    // every reader checks instanceof Station.
                    stations = gson.fromJson(json, type.getType());
                    RadioDatabase radioDatabase = RadioDatabase.getInstance(MyApplication.getContext());
                    radioDatabase.openDatabase();
                    // Favourite links are read once, with the database opened just around the
                    // query.
                    ArrayList<String> favouriteLinks = radioDatabase.getFavouriteLinks();
                    radioDatabase.closeDatabase();
                    boolean otherRadio = false;
                    int otherCount = 0;
                    for (Object object : stations) {
                        if (object instanceof Station) {
                            Station station = (Station) object;
                            String genre = station.genre();
                            // OTHER RADIO is kept out of the first-seen order. It goes to the
                            // front only if some stations have other genres. For example, genres
                            // A, OTHER RADIO, B end up as ALL, OTHER RADIO, A, B. If every station
                            // is OTHER RADIO, only the ALL entry remains.
                            if (genre.equals("OTHER RADIO")) {
                                otherRadio = true;
                                otherCount++;
                            } else if (!genres.contains(genre)) {
                                genres.add(genre);
                            }
                            if (favouriteLinks.contains(station.link)) {
                                station.favourite = 1;
                            }
                        }
                    }
                    if (otherRadio && otherCount != stations.size())
                        genres.add(0, "OTHER RADIO");
                }
            } catch (Exception e) {
            }
            // This runs whatever the fetch result, so the genre menu always starts with this
            // entry, even with zero stations. It is inserted at 0 after OTHER RADIO, so the menu
            // reads ALL, then OTHER RADIO, then genres in first-seen order. Native ads are
            // left out so the count shows stations only.
            genres.add(0, "- ALL RADIO STATIONS [ " + stationCount(stations) + " ]");
            return stations;
        }

        @Override
        protected void onPreExecute() {
            // Shows the spinner and disables the list controls until the fetch completes.
            super.onPreExecute();
            showProgress();
            disableControls();
        }

        @Override
        protected void onPostExecute(ArrayList<Object> list) {
            enableControls();
            showStations(list);
        }
    }

    /**
     * Turns a menu title into a list, on a background thread. For the ALL entry it returns the
     * shared stations list itself, so injected ads land in stations in place.
     */
    class LoadStationsTask extends AsyncTask<Void, Void, ArrayList<Object>> {
        String filterText;

        public LoadStationsTask(String filterText) {
            this.filterText = filterText;
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... param) {
            ArrayList<Object> objects = new ArrayList<Object>();
            // Tests the prefix and the closing bracket, not the whole title, so the count inside
            // the ALL entry never needs to match.
            if (filterText.contains("- ALL RADIO STATIONS [ ") && filterText.contains(" ]"))
                objects = stations;
            else if (filterText.equals("AVAILABLE RADIO")) {
                // Keeps only stations whose trimmed logo is not empty.
                for (Object object : stations)
                    if (object instanceof Station)
                        if (!((Station) object).logo.trim().equals(""))
                            objects.add(object);
            } else if (filterText.equals("SORT BY  A-Z")) {
                // Copies only Station entries before sorting, so the comparator only ever sees
                // Stations.
                for (Object object : stations)
                    if (object instanceof Station)
                        objects.add(object);
                Collections.sort(objects, new StationNameComparator());
            } else if (filterText.equals("FAV RADIO")) {
                // Builds the list from recordings in the PURecord folder. Each file becomes a kind
                // 2 Station whose link is the file path, and playStation plays that path like a
                // stream.
                if (StorageUtils.isStorageAvailable()) {
                    String dir_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PURecord/";
                    File dir = new File(dir_path);
                    // mkdir makes sure the directory exists before it is listed. Its result is not
                    // checked; a directory that can't be listed gives no entries.
                    dir.mkdir();
                    File[] files = dir.listFiles();
                    for (int i = 0; files != null && i < files.length; i++) {
                        Station station = new Station();
                        station.name = stripMp3Extension(files[i].getName());
                        station.kind = 2;
                        station.link = files[i].getAbsolutePath();
                        station.origin = "Record";
                        objects.add(station);
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showToast("Storage is not available", Toast.LENGTH_SHORT);
                        }
                    });
                }
            } else {
                // Any other title is treated as a genre and matched exactly against each station's
                // genre.
                for (Object object : stations) {
                    if (object instanceof Station)
                        if (((Station) object).genre().equals(filterText))
                            objects.add(object);
                }
            }
            // Passes false because this is the background thread. onPostExecute displays the
            // result on the UI thread.
            injectNativeAds(objects, false);
            return objects;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected void onPostExecute(ArrayList<Object> result) {
            hideProgress();
            favouritesMode = 0;
            displayStations(result);
        }
    }

    /**
     * Deletes recordName plus ".mp3" and, if that works, lists the folder again. A failed delete
     * or missing storage returns an empty list, which onPostExecute still displays.
     */
    class DeleteRecordTask extends AsyncTask<Void, Void, ArrayList<Object>> {
        String recordName;

        public DeleteRecordTask(String recordName) {
            this.recordName = recordName;
        }

        @Override
        protected ArrayList<Object> doInBackground(Void... param) {
            ArrayList<Object> objects = new ArrayList<Object>();
            if (StorageUtils.isStorageAvailable()) {
                String dir_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PURecord/";
                File dir = new File(dir_path);
                File file = new File(dir, recordName + ".mp3");
                boolean deleted = file.delete();
                if (deleted) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showToast("Record removed", Toast.LENGTH_SHORT);
                        }
                    });
                    File[] files = dir.listFiles();
                    for (int i = 0; files != null && i < files.length; i++) {
                        Station station = new Station();
                        station.name = stripMp3Extension(files[i].getName());
                        station.kind = 2;
                        station.link = files[i].getAbsolutePath();
                        station.origin = "Record";
                        objects.add(station);
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showToast("Error :(", Toast.LENGTH_SHORT);
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showToast("Storage is not available", Toast.LENGTH_SHORT);
                    }
                });
            }
            injectNativeAds(objects, false);
            return objects;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected void onPostExecute(ArrayList<Object> result) {
            hideProgress();
            favouritesMode = 0;
            displayStations(result);
        }
    }

    /**
     * Favourites come from the in-memory favourite flags set by FetchStationsTask and
     * FavouriteToggleTask, not from a database read.
     */
    class LoadFavouritesTask extends AsyncTask<Void, Void, ArrayList<Object>> {
        @Override
        protected ArrayList<Object> doInBackground(Void... param) {
            ArrayList<Object> objects = new ArrayList<Object>();
            for (Object object : stations) {
                if (object instanceof Station) {
                    if (((Station) object).favourite == 1) {
                        objects.add(object);
                    }
                }
            }
            injectNativeAds(objects, false);
            return objects;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected void onPostExecute(ArrayList<Object> objects) {
            hideProgress();
            // With no favourites, a dialog explains how to add them and the screen stays as it
            // was.
            if (objects.size() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("FAVOURITE");
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setMessage("❤PRESS & HOLD❤\non Radio Station to add or remove\nfrom your Favourite.");
                builder.show();
            } else {
                // The favourites view hides the category icon and shows back. The back handler
                // restores the icon and clears favouritesMode.
                titleText.setText("FAVOURITE");
                categoryIcon.setVisibility(View.GONE);
                backIcon.setVisibility(View.VISIBLE);
                favouritesMode = 1;
                displayStations(objects);
            }
        }
    }

    /**
     * Flips one station's favourite state, both in the database (keyed by link) and on the Station
     * object. When a station is removed while the favourites view is showing, the task rebuilds
     * that list so the station disappears.
     */
    class FavouriteToggleTask extends AsyncTask<Void, Void, Integer> {
        private ArrayList<Object> favouriteList;
        private Station station;

        public FavouriteToggleTask(Station station) {
            this.station = station;
        }

        @Override
        protected Integer doInBackground(Void... param) {
            RadioDatabase radioDatabase = RadioDatabase.getInstance(MyApplication.getContext());
            radioDatabase.openDatabase();
            int favourite = 0;
            if (station.favourite == 0) {
                radioDatabase.insertFavourite(station.link);
                favourite = 1;
            } else {
                radioDatabase.deleteFavourite(station.link);
                favourite = 0;
            }
            radioDatabase.updateFavourite(station.link, favourite);
            radioDatabase.closeDatabase();
            // The in-memory flag is written on the background thread. The favourites view and
            // LoadFavouritesTask read it.
            station.favourite = favourite;
            // Only a removal made while viewing favourites needs the list rebuilt, because in the
            // other views the station stays on screen.
            if (favourite == 0 && favouritesMode == 1) {
                favouriteList = new ArrayList<>();
                for (Object object : stations) {
                    if (object instanceof Station) {
                        if (((Station) object).favourite == 1) favouriteList.add(object);
                    }
                }
                injectNativeAds(favouriteList, false);
            }
            return favourite;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected void onPostExecute(Integer favourite) {
            hideProgress();
            // Only a removal in favourites mode redraws the list. Adding, or removing from another
            // view, just shows the toast.
            if (favourite == 0) {
                showToast("Removed " + station.name + " from Favourite", Toast.LENGTH_SHORT);
                if (favouritesMode == 1) displayStations(favouriteList);
            } else {
                showToast("Added " + station.name + " to Favourite", Toast.LENGTH_SHORT);
            }
        }
    }
}
