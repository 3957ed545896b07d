package com.zenraro.radio;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

/**
 * The sleep timer: counts countdown_minutes down, reports the time left to MainActivity and
 * stops the player at the end.
 */
public class CountDownService extends Service {
    static final String BROADCAST = "com.zenraro.radio.countdown_br";
    private CountDownTimer timer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (timer != null) timer.cancel();
        int minutes = intent == null ? 0 : intent.getIntExtra("countdown_minutes", 0);
        timer = new CountDownTimer(minutes * 60000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                AppPrefs.putInt(CountDownService.this, "countdown_remaining", (int) (millisUntilFinished / 60000));
                sendBroadcast(new Intent(BROADCAST).putExtra("countdown_remaining", millisUntilFinished));
            }

            @Override
            public void onFinish() {
                MainActivity.pausePlayer();
                // Without a resumed activity nobody receives the broadcast, so the timer state is
                // cleared here.
                if (!MainActivity.isActivityResumed()) {
                    MainActivity.setTimerActive(false);
                    AppPrefs.putInt(CountDownService.this, "countdown_remaining", 0);
                }
                sendBroadcast(new Intent(BROADCAST).putExtra("countdown_finished", true));
                stopSelf();
            }
        };
        timer.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
