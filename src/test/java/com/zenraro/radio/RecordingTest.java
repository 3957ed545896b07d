/*
 * Tests recording a playing stream to a named MP3 in the PURecord folder on external storage, as
 * well as listing those files, playing and removing them, and the permission results that gate
 * both. playAndRecord starts a station, grants storage and microphone, and confirms the name
 * dialog. RecordService is then started by hand through Robolectric with the intent the activity
 * sent, so the file it writes can be compared with the stub stream. The record_is_running
 * preference is the state the activity reads to set the icon, to ask before pausing and to refuse
 * to switch recordings.
 */
package com.zenraro.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.zenraro.radio.kurdish.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RecordingTest extends StationServerSupport {
    /**
     * Goes with request code 102 in the tests below.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Goes with request code 100, storage and microphone together.
     */
    private static final String[] RECORD = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    /**
     * Where recordings are written and where the list reads them from.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "PURecord");

    @Before
    public void mountStorage() {
        // Runs before each test so external storage counts as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void playAndRecord(String recordName) {
        launch();
        clickItem("Dengê Welat");
        // Only the ready state is awaited here, not the pause drawable.
        waitUntil(() -> activity.getPlayer().getPlaybackState() == Player.STATE_READY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD);
        view(R.id.layout_record).performClick();
        ((EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).setText(recordName);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private void showRecordings() {
        view(R.id.img_category).performClick();
        pickMenuItem("FAV RADIO");
        waitLoaded();
    }

    @Test
    public void aNamedRecordingSavesThePlayingStream() throws Exception {
        playAndRecord("Evening News");
        assertEquals(R.drawable.ic_record_red, backgroundOf(R.id.img_record));
        assertEquals("Remember", shadowOf(dialog()).getTitle().toString());
        // Confirming a name turns the icon red, opens a dialog titled Remember, and stores the
        // running flag.
        assertTrue(AppPrefs.getBoolean(context, "record_is_running"));
        Intent intent = startedService(RecordService.class);
        assertEquals("Evening News", intent.getStringExtra("record_file_name"));
        // The service intent carries the typed name and a countdown of 60 minutes.
        assertEquals(60, intent.getIntExtra("record_countdown_minutes", 0));

        // Robolectric records a start request without running the service, so the service is built
        // here from that same intent.
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class, intent).create().startCommand(0, 1);
        File record = new File(folder, "Evening News.mp3");
        byte[] stream = Files.readAllBytes(new File("stubs/data/audio.mp3").toPath());
        // The wait ends once the file holds as many bytes as the stub audio.
        waitUntil(() -> record.length() == stream.length);
        // Advancing the main looper's clock by the full 60 minutes ends the countdown: the flag
        // clears, the icon turns white and the toast reports the limit.
        ShadowLooper.idleMainLooper(60, TimeUnit.MINUTES);
        assertFalse(AppPrefs.getBoolean(context, "record_is_running"));
        assertEquals(R.drawable.ic_record_white, backgroundOf(R.id.img_record));
        assertEquals("Maximum time, recording finished", lastToast());
        service.destroy();
        // Byte for byte, the recording equals the stub audio file.
        assertArrayEquals(stream, Files.readAllBytes(record.toPath()));
    }

    @Test
    public void anEmptyNameRecordsNothingAndNothingPlayingOnlyToasts() {
        launch();
        view(R.id.layout_record).performClick();
        // With nothing playing, the tap only toasts and opens no dialog.
        assertEquals("Play a radio to start recording", lastToast());
        assertNull(ShadowAlertDialog.getLatestDialog());
        activity.finish();

        playAndRecord("");
        assertEquals("Enter record name", lastToast());
        assertEquals(R.drawable.ic_record_white, backgroundOf(R.id.img_record));
        // An empty name leaves the icon white and starts no RecordService.
        assertNull(startedService(RecordService.class));
    }

    @Test
    public void pausingWhileRecordingAsksFirst() {
        playAndRecord("Morning");
        view(R.id.btn_play_pause).performClick();
        // While recording, a pause asks for confirmation first.
        assertEquals("You are recording. Do you want to stop it ?", shadowOf(dialog()).getMessage().toString());
        // The negative button keeps both playback and recording going.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.getPlayer().getPlayWhenReady());
        assertTrue(AppPrefs.getBoolean(context, "record_is_running"));

        view(R.id.btn_play_pause).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.getPlayer().getPlayWhenReady());
        assertFalse(AppPrefs.getBoolean(context, "record_is_running"));
        assertEquals(R.drawable.ic_record_white, backgroundOf(R.id.img_record));
        // The positive button pauses playback, clears the flag, turns the icon white and stops
        // RecordService.
        assertEquals(RecordService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void recordingsAreListedPlayedAndRemoved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        launch();
        // A plain file where the folder goes: it can be neither made nor listed, so nothing shows.
        folder.getParentFile().mkdirs();
        Files.write(folder.toPath(), new byte[0]);
        showRecordings();
        assertTrue(names().isEmpty());

        folder.delete();
        folder.mkdirs();
        Files.copy(new File("stubs/data/audio.mp3").toPath(), new File(folder, "Old Show.mp3").toPath());
        Files.copy(new File("stubs/data/audio.mp3").toPath(), new File(folder, "Late Show.mp3").toPath());
        showRecordings();
        // Names are shown without the .mp3 ending; they are sorted here because the folder listing
        // order is not fixed.
        assertEquals(List.of("Late Show", "Old Show"), names().stream().sorted().toList());

        clickItem("Old Show");
        waitUntil(() -> activity.getPlayer().getPlaybackState() == Player.STATE_READY);
        // Playing a recording stores its absolute file path as the station URL.
        assertEquals(new File(folder, "Old Show.mp3").getAbsolutePath(), AppPrefs.getString(context, "station_url"));

        // With the running flag set directly, a tap on another recording is refused with a toast.
        AppPrefs.putBoolean(context, "record_is_running", true);
        clickItem("Late Show");
        assertEquals("Please finish recording first", lastToast());
        AppPrefs.putBoolean(context, "record_is_running", false);

        // A long press and confirm deletes the file and reloads the list.
        itemView(positionOf("Old Show")).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitLoaded();
        assertEquals("Record removed", lastToast());
        assertFalse(new File(folder, "Old Show.mp3").exists());
        assertEquals(List.of("Late Show"), names());
    }

    @Test
    public void permissionResultsGoOnOrShowTheSnackbar() {
        launch();
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        // Both permissions granted under code 100 open the record name dialog.
        activity.onRequestPermissionsResult(100, RECORD, granted);
        assertEquals("Enter record name", shadowOf(dialog()).getTitle().toString());

        // One denial in the pair is enough; without a rationale the snackbar points to settings
        // with a SETTING action.
        activity.onRequestPermissionsResult(100, RECORD, denied);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Go to Settings and grant Permissions to use this feature", snackbarText());
        assertEquals("SETTING", snackbarAction());

        // With a rationale the snackbar asks again with an ENABLE action.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(100, RECORD, denied);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Grant Storage & Microphone Permissions for recording", snackbarText());
        assertEquals("ENABLE", snackbarAction());
        // A storage denial under code 102 gets its own wording, which also differs with and
        // without a rationale.
        activity.onRequestPermissionsResult(102, STORAGE, denied);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Please grant Storage Permission to show records", snackbarText());

        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        activity.onRequestPermissionsResult(102, STORAGE, denied);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Go to Settings and grant Storage Permission to use this feature", snackbarText());

        view(R.id.img_category).performClick();
        pickMenuItem("FAV RADIO");
        // Picking the entry requests storage under code 102; granting it loads the recordings
        // list, which is empty because no file was written.
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(102, STORAGE, granted);
        waitLoaded();
        assertTrue(names().isEmpty());
    }

    private String snackbarAction() {
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_action)).getText().toString();
    }
}
