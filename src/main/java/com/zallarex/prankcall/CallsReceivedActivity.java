/*
 * Shows a simulated incoming call. On creation it turns the screen on over the lock screen, plays
 * the default ringtone looping on the music stream, fills in the caller's name and number from the
 * intent, and starts a one-second timer that closes the screen after 60 ticks if nobody answers.
 * Tapping pick cancels that timer, swaps the buttons and starts a second timer that shows the
 * elapsed call time. Either hang-up button, or the timeout, stops playback and finishes the
 * activity. onStop releases the wake lock and restores the saved ring and music volumes, and
 * onDestroy cancels both timers.
 */
package com.zallarex.prankcall;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class CallsReceivedActivity extends Activity {

    TextView tvUserName, tvPhoneNumber, tvTimer;
    ImageView ivUserImage, ivPickCall, ivDisconnectCall;

    Timer unPickedTimer, callTimer;
    /**
     * Counts ticks of the unanswered timer; when it reaches 60 the screen closes.
     */
    int unpickedCounter;

    MediaPlayer mMediaPlayer;
    AudioManager audioManager;
    /**
     * Stream volumes captured before playback so that onStop can put them back.
     */
    int lastRingVolume, lastMediaPlayerVolume;

    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;

    boolean isSilent;

    private Window wind;

    ImageView ivPickedCall;

    /**
     * Elapsed call time: totalSeconds advances once per tick and is split into minutes and seconds
     * for display.
     */
    int minutes, totalSeconds, seconds;

    String timeToShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_received);
        wind = this.getWindow();
        // Together these flags let the screen appear over the lock screen and switch the display
        // on.
        wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Keeps the screen on, dimmed, until onStop releases the lock.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Lock");
        wakeLock.acquire();

        playRingtone();

        findViewsIds();

        // An empty name clears the label; any other value is shown exactly as given.
        if (getIntent().getStringExtra(FakeCallActivity.USER_NAME).length() == 0)
            tvUserName.setText("");
        else
            tvUserName.setText(getIntent().getStringExtra(FakeCallActivity.USER_NAME));
        tvPhoneNumber.setText(getIntent().getStringExtra(FakeCallActivity.PHONE_NUMBER));

        setClickListeners();

        tvUserName.setTypeface(Splash.typeface);
        tvPhoneNumber.setTypeface(Splash.typeface);
        tvTimer.setTypeface(Splash.typeface);

        setUnpickedTimer();

    }

    public void findViewsIds() {
        tvUserName = findViewById(R.id.tvUserName);
        tvPhoneNumber = findViewById(R.id.tvPhoneNumber);
        tvTimer = findViewById(R.id.tvIncomingCallTimer);
        ivUserImage = findViewById(R.id.ivUserImage);
        ivPickCall = findViewById(R.id.ivPickCall);
        ivDisconnectCall = findViewById(R.id.ivDisconnect);
        ivPickedCall = findViewById(R.id.ivCallPicked);
    }

    public void setClickListeners() {

        ivPickCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the 60-second auto-close before the call time starts counting from 00:00.
                unPickedTimer.cancel();
                ivDisconnectCall.setVisibility(View.GONE);
                ivPickCall.setVisibility(View.GONE);
                ivPickedCall.setVisibility(View.VISIBLE);
                ivUserImage.setImageResource(R.drawable.userimage_aftercallpick);
                setTimer();
                tvTimer.setText("00:00");
                mMediaPlayer.stop();
            }
        });

        ivDisconnectCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMediaPlayer.stop();
                unPickedTimer.cancel();
                finish();
                onBackPressed();
            }
        });

        ivPickedCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMediaPlayer.stop();
                unPickedTimer.cancel();
                finish();
                onBackPressed();
            }
        });

    }

    public void setUnpickedTimer() {
        unPickedTimer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                unpickedCounter++;
                // The task runs on the timer's background thread, so stopping playback and
                // finishing the activity are posted to the UI thread.
                if (unpickedCounter >= 60) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMediaPlayer.stop();
                            unPickedTimer.cancel();
                            finish();
                            onBackPressed();
                        }
                    });
                }
            }
        };

        // The first tick comes after one second and then every second, so the screen closes about
        // 60 seconds after it opened.
        unPickedTimer.schedule(tt, 1000, 1000);
    }

    public void setTimer() {
        callTimer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                // The counter and the label are both updated on the UI thread, because views can't
                // be touched from the timer thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        totalSeconds++;
                        // For example, at 75 total seconds 75/60 is 1, so minutes is 1 and seconds
                        // is 75 - 60 = 15, shown as 01:15.
                        if ((totalSeconds / 60) < 1) {
                            minutes = 0;
                            seconds = totalSeconds;
                        } else {
                            minutes = totalSeconds / 60;
                            seconds = totalSeconds - minutes * 60;
                        }
                        timeToShow = padZero(minutes) + ":" + padZero(seconds);
                        tvTimer.setText(timeToShow);
                    }
                });
            }
        };

        callTimer.schedule(tt, 1000, 1000);
    }

    /**
     * Pads single digits to two characters: 5 becomes 05 and 12 stays 12. Values of 100 or more
     * keep all their digits.
     */
    public String padZero(int n) {
        String number;
        if (n < 10)
            number = "0" + n;
        else
            number = "" + n;
        return number;
    }

    public void playRingtone() {
        try {

            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mMediaPlayer = new MediaPlayer();
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Both volumes are read before anything changes, so onStop restores the user's
            // original levels.
            lastRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            lastMediaPlayerVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(this, alert);

            // When the ring stream is at zero, the method returns before vibrating or starting
            // playback, and no volume is changed.
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0)
                isSilent = false;
            else {
                return;
            }

            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // One vibration lasting 2000 milliseconds, not repeated.
            v.vibrate(2000);

            // Play the ringtone on the music stream at ring volume and mute the real ring stream
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastRingVolume, 0);

            // The stream type is set before prepare so that playback follows the music stream,
            // whose volume was just raised to the ring level.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();
            mMediaPlayer.start();

            // The ring stream is muted only after playback has started; onStop sets it back from
            // lastRingVolume.
            audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The held check means release is called only while the lock is actually held.
        if (wakeLock.isHeld())
            wakeLock.release();
        if (!isSilent) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastMediaPlayerVolume, 0);
        }
        mMediaPlayer.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unPickedTimer.cancel();
        // callTimer exists only once the call has been picked up, hence the null check.
        if (callTimer != null)
            callTimer.cancel();
        super.onDestroy();
    }

}
