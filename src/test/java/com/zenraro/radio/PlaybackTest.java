/*
 * Plays stub stations through the activity's ExoPlayer and checks what follows. That covers the
 * play/pause button's drawable, the station saved in AppPrefs, and the intents that start or stop
 * NotificationService. It also covers pausing on phone calls, the phone permission snackbar, and
 * the player surviving a relaunch. play() taps a station and waits until playing() holds and the
 * button shows pause, so later steps start from a ready, playing stream. NotificationService is
 * also driven on its own through Robolectric's ServiceController to check the notification it
 * posts.
 */
package com.zenraro.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.zenraro.radio.kurdish.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

public class PlaybackTest extends StationServerSupport {
    private boolean playing() {
        Player player = activity.getPlayer();
        // playWhenReady is set as soon as playback is requested, while STATE_READY comes only once
        // the stream can play, so both are checked.
        return player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY;
    }

    private void play(String name) {
        clickItem(name);
        waitUntil(() -> playing() && backgroundOf(R.id.btn_play_pause) == R.drawable.ic_pause);
    }

    @Test
    public void tappingAStationPlaysItAndTheButtonPausesAndPlays() {
        launch();
        play("Dengê Welat");
        assertEquals("Dengê Welat", ((TextView) view(R.id.txt_title)).getText().toString());
        // A tap saves the station's stream URL, name and logo; the URLs carry the stub server's
        // own address.
        assertEquals(server.address() + "/audio.mp3", AppPrefs.getString(context, "station_url"));
        assertEquals("Dengê Welat", AppPrefs.getString(context, "station_name"));
        assertEquals(server.address() + "/logo.png", AppPrefs.getString(context, "station_logo"));
        // The first started service is NotificationService with the foreground action.
        Intent notification = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), notification.getComponent().getClassName());
        assertEquals("com.zenraro.radio.action.startforeground", notification.getAction());

        view(R.id.btn_play_pause).performClick();
        // Pausing clears playWhenReady and swaps the button to the play drawable; the second click
        // restores both.
        assertFalse(activity.getPlayer().getPlayWhenReady());
        assertEquals(R.drawable.ic_play, backgroundOf(R.id.btn_play_pause));
        view(R.id.btn_play_pause).performClick();
        assertTrue(playing());
        assertEquals(R.drawable.ic_pause, backgroundOf(R.id.btn_play_pause));

        // The next station replaces the first one's player listener: its notification starts once.
        while (startedService(NotificationService.class) != null) ;
        play("Zagros News");
        assertNotNull(startedService(NotificationService.class));
        assertNull(startedService(NotificationService.class));
    }

    @Test
    public void anHlsStationPlays() {
        launch();
        play("Radio Newroz");
    }

    @Test
    public void anUnreachableStationEndsInTheOfflineToastAndOfflineNothingPlays() throws Exception {
        // The link points to port 1 on the loopback address, where the test expects no server, so
        // the wait below ends on the player's error.
        launch(serve("[{\"name\": \"Gone\", \"link\": \"http://127.0.0.1:1/gone.mp3\"}]"));
        clickItem("Gone");
        waitUntil(() -> activity.getPlayer().getPlayerError() != null);
        assertEquals(R.drawable.ic_play, backgroundOf(R.id.btn_play_pause));
        assertEquals("Sorry? This station is offline now.", lastToast());

        // Releasing drops the player that held the failed item, so the media item count checked
        // below reflects only the offline tap.
        MainActivity.releasePlayer();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        clickItem("Gone");
        // Offline, the tap shows the no-network message as a toast and loads no media item into
        // the player.
        assertEquals(activity.getString(R.string.no_network_connection_message), lastToast());
        assertEquals(0, activity.getPlayer().getMediaItemCount());
    }

    @Test
    public void theNotificationServiceShowsTheStationAndStops() {
        // The service reads the title from the saved station name, so the name is stored before
        // the start command.
        AppPrefs.putString(context, "station_name", "Zagros News");
        Intent start = new Intent(context, NotificationService.class).setAction("com.zenraro.radio.action.startforeground");
        // Built without the activity: create, then one start command with the foreground action
        // and start id 1.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
        ShadowService shadow = shadowOf(service.get());
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals("Zagros News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The same service instance gets the stop action under start id 2; it leaves the
        // foreground and stops itself.
        service.withIntent(new Intent(context, NotificationService.class).setAction("com.zenraro.radio.action.stopforeground")).startCommand(0, 2);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
    }

    @Test
    public void aRingingCallPausesAndIdleResumes() {
        launch();
        play("Zagros News");
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses playback through the app's call listener; going back to idle resumes it,
        // and the button follows both changes.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(activity.getPlayer().getPlayWhenReady());
        assertEquals(R.drawable.ic_play, backgroundOf(R.id.btn_play_pause));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(playing());
        assertEquals(R.drawable.ic_pause, backgroundOf(R.id.btn_play_pause));
    }

    @Test
    public void thePhonePermissionIsAskedAndItsDenialShowsTheSnackbar() {
        launch();
        // Launch asks for the phone permission with request code 101.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        // With the rationale flag set, a denial shows the snackbar with an ENABLE action; the
        // looper idle lets the snackbar appear before it is read.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Need Phone Permission to pause music on incoming calls", snackbarText());
        assertEquals("ENABLE", ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_action)).getText().toString());
    }

    @Test
    public void aRelaunchWhilePlayingShowsPauseAndDestroyWhileStoppedReleases() {
        launch();
        play("Cudi Radio");
        controller.pause().stop().destroy();
        // Destroying the activity while playing leaves the static player in place, so a relaunch
        // finds it and shows pause.
        assertTrue(ReflectionHelpers.getStaticField(MainActivity.class, "player") != null);
        launch();
        assertEquals(R.drawable.ic_pause, backgroundOf(R.id.btn_play_pause));

        view(R.id.btn_play_pause).performClick();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        controller.pause().stop().destroy();
        // Destroyed while paused, the static player is released and the notification service is
        // sent the stop action.
        assertNull(ReflectionHelpers.getStaticField(MainActivity.class, "player"));
        assertEquals("com.zenraro.radio.action.stopforeground", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }
}
