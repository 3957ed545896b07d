package com.zenraro.radio;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Saves the playing stream (pref station_url) to record_file_name.mp3 in the recordings folder
 * until it is stopped or record_countdown_minutes have passed.
 */
public class RecordService extends Service {
    static final String BROADCAST = "com.zenraro.radio.record_countdown_br";
    static final String FOLDER = "/PURecord/";
    private CountDownTimer timer;
    private Thread recorder;
    private volatile boolean running;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || recorder != null) return START_NOT_STICKY;
        final int minutes = intent.getIntExtra("record_countdown_minutes", 60);
        final String url = AppPrefs.getString(this, "station_url");
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + FOLDER);
        dir.mkdirs();
        final File file = new File(dir, intent.getStringExtra("record_file_name") + ".mp3");
        running = true;
        recorder = new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while (running && (read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                } catch (Exception e) {
                    Log.e("RecordService", "Recording failed", e);
                }
            }
        });
        recorder.start();
        timer = new CountDownTimer(minutes * 60000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int elapsed = (int) ((minutes * 60000L - millisUntilFinished) / 1000);
                sendBroadcast(new Intent(BROADCAST).putExtra("record_countdown_elapsed", elapsed));
            }

            @Override
            public void onFinish() {
                AppPrefs.putBoolean(RecordService.this, "record_is_running", false);
                sendBroadcast(new Intent(BROADCAST).putExtra("record_countdown_finished", true));
                stopSelf();
            }
        };
        timer.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        if (timer != null) timer.cancel();
        if (recorder != null) {
            try {
                recorder.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
