/*
 * Robolectric tests of the sleep timer dialog. Each test opens the dialog by clicking the clock
 * image, picks a preset or types minutes, and confirms with OK. It then checks the toast, the
 * clock icon, the CountDownService intent, and the broadcasts and stored remaining time that
 * follow. Robolectric only records a started service, so a test builds and starts CountDownService
 * by hand from the captured intent. It then advances the main looper's clock to make the countdown
 * tick.
 */
package com.zenraro.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.zenraro.radio.kurdish.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class TimerTest extends StationServerSupport {
    /**
     * Returns the most recently shown dialog, which the clock click is expected to have opened. If
     * the click showed none, this gives an older dialog or null.
     */
    private Dialog openTimer() {
        view(R.id.img_clock).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The preset must be clicked before OK, because OK confirms the choice; the first test checks
     * that the dialog is closed afterwards.
     */
    private Dialog setTimer(int preset) {
        Dialog dialog = openTimer();
        dialog.findViewById(preset).performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
        return dialog;
    }

    @Test
    public void aPresetStartsTheCountdownAndTheReopenedDialogShowsTheMinutesLeft() {
        launch();
        Dialog dialog = setTimer(R.id.rab20);
        assertEquals("Sleep timer is ON for 20 minutes", lastToast());
        assertEquals(R.drawable.ic_clock_yellow, backgroundOf(R.id.img_clock));
        assertFalse(dialog.isShowing());
        Intent countdown = startedService(CountDownService.class);
        assertEquals(20, countdown.getIntExtra("countdown_minutes", 0));

        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(CountDownService.class, countdown).create().startCommand(0, 1);
        // One simulated second gives one tick. 20 minutes is 1,200,000 ms, so 1,199,000 ms should
        // remain, checked to within 10 ms.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(20 * 60000 - 1000, broadcasts.get(broadcasts.size() - 1).getLongExtra("countdown_remaining", 0), 10);
        // 1,199,000 ms is 19 minutes 59 seconds, yet the dialog shows 19, so the shown minutes are
        // rounded down.
        assertEquals("00:19'", ((TextView) openTimer().findViewById(R.id.txt_time)).getText().toString());
    }

    @Test
    public void typedMinutesOutsideTenToThreeHundredAreRefused() {
        launch();
        Dialog dialog = openTimer();
        // 9 and 301 lie just outside 10 to 300, and "ten" is not a number. Each must give the same
        // toast and leave the dialog open.
        for (String typed : new String[]{"9", "301", "ten"}) {
            ((EditText) dialog.findViewById(R.id.edt_edit)).setText(typed);
            dialog.findViewById(R.id.btn_ok).performClick();
            assertEquals("Oh, enter minutes from 10 to 300", lastToast());
            assertTrue(dialog.isShowing());
        }
        ((EditText) dialog.findViewById(R.id.edt_edit)).setText("300");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("Sleep timer is ON for 300 minutes", lastToast());
    }

    @Test
    public void theToggleOffStopsTheTimer() {
        launch();
        setTimer(R.id.rab30);
        Dialog dialog = openTimer();
        ((CustomToggleButton) dialog.findViewById(R.id.tog_timer)).setChecked(false, true);
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("Sleep timer is OFF", lastToast());
        assertEquals(R.drawable.ic_clock, backgroundOf(R.id.img_clock));
        // Turning the timer off must both stop CountDownService and reset the stored remaining
        // time to 0.
        assertEquals(CountDownService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, AppPrefs.getInt(context, "countdown_remaining"));
    }

    @Test
    public void theSilentSetCheckedLeavesTheListenerOut() {
        launch();
        Dialog dialog = openTimer();
        CustomToggleButton toggle = dialog.findViewById(R.id.tog_timer);
        // With false, the toggle's state changes but the listener does not run, so timerActive
        // stays false.
        toggle.setChecked(true, false);
        assertTrue(toggle.isChecked());
        assertFalse(MainActivity.timerActive);
        toggle.setChecked(false, false);
        // Only this notified call turns the timer on and fills in the time text.
        toggle.setChecked(true, true);
        assertTrue(MainActivity.timerActive);
        assertEquals("00:59'", ((TextView) dialog.findViewById(R.id.txt_time)).getText().toString());
    }

    @Test
    public void atItsEndTheCountdownStopsThePlayer() {
        launch();
        clickItem("Zagros News");
        // Waiting for STATE_READY first means the later STATE_IDLE can only come from the
        // countdown.
        waitUntil(() -> activity.getPlayer().getPlaybackState() == Player.STATE_READY);
        setTimer(R.id.rab10);
        Robolectric.buildService(CountDownService.class, startedService(CountDownService.class)).create().startCommand(0, 1);
        // Ten simulated minutes cover the whole 10-minute countdown, so its final broadcast and
        // the player stop have run.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertEquals(Player.STATE_IDLE, activity.getPlayer().getPlaybackState());
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertTrue(last.getBooleanExtra("countdown_finished", false));
        assertFalse(MainActivity.timerActive);
        assertEquals(R.drawable.ic_clock, backgroundOf(R.id.img_clock));
        assertEquals(R.drawable.ic_play, backgroundOf(R.id.btn_play_pause));
    }

    @Test
    public void withNoActivityResumedTheCountdownClearsTheTimerItself() {
        // No launch here, so no activity exists and the service alone must clear the flag and the
        // stored time.
        MainActivity.setTimerActive(true);
        Intent countdown = new Intent(context, CountDownService.class).putExtra("countdown_minutes", 10);
        Robolectric.buildService(CountDownService.class, countdown).create().startCommand(0, 1);
        // After 301 s of a 600 s countdown, 299 s remain. The test expects 4, the whole minutes
        // left, rounded down.
        ShadowLooper.idleMainLooper(301, TimeUnit.SECONDS);
        assertEquals(4, AppPrefs.getInt(context, "countdown_remaining"));
        // 301 + 300 = 601 s passes the 600 s end, so the countdown has finished.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertFalse(MainActivity.timerActive);
        assertEquals(0, AppPrefs.getInt(context, "countdown_remaining"));
    }
}
