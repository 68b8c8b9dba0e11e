/*
 * Robolectric tests cover the incoming-call screen: ringing over the lock screen, answering with a
 * running timer, declining, ending an answered call, and closing by itself after sixty seconds.
 * Every test starts through ring(), which registers a fake ringtone, sets a baseline of music 3
 * and a given ring volume, and launches the activity with a name and the number "555". The
 * controller field keeps the lifecycle so tests can later pause, stop, restart or destroy the
 * activity, and assertVolumesRestoredOnStop checks that the volume changes made while ringing are
 * undone.
 */
package com.zallarex.prankcall;

import static android.media.AudioManager.STREAM_MUSIC;
import static android.media.AudioManager.STREAM_RING;
import static android.view.WindowManager.LayoutParams.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.media.*;
import android.os.*;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CallsReceivedActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private ActivityController<CallsReceivedActivity> controller;

    /**
     * The default ringtone URI as a Robolectric data source; the shadow player can only prepare
     * sources registered through addMediaInfo or addException.
     */
    private final DataSource ringtone =
            DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

    private CallsReceivedActivity ring(String name, int ringVolume) {
        // MediaInfo(30000, 0) gives a 30-second ringtone with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(ringtone, new ShadowMediaPlayer.MediaInfo(30000, 0));
        // These values form the baseline that assertVolumesRestoredOnStop expects, so it fits only
        // tests that pass a ring volume of 5.
        audio.setStreamVolume(STREAM_MUSIC, 3, 0);
        audio.setStreamVolume(STREAM_RING, ringVolume, 0);
        Intent intent = new Intent(app, CallsReceivedActivity.class)
                .putExtra(FakeCallActivity.USER_NAME, name).putExtra(FakeCallActivity.PHONE_NUMBER, "555");
        controller = Robolectric.buildActivity(CallsReceivedActivity.class, intent).setup();
        return controller.get();
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private void assertVolumesRestoredOnStop() {
        controller.pause().stop();
        assertEquals(5, audio.getStreamVolume(STREAM_RING));
        assertEquals(3, audio.getStreamVolume(STREAM_MUSIC));
    }

    @Test
    public void ringsOverLockScreen() {
        CallsReceivedActivity activity = ring("Mum", 5);

        assertEquals("Mum", activity.tvUserName.getText().toString());
        assertEquals("555", activity.tvPhoneNumber.getText().toString());
        int lock = FLAG_SHOW_WHEN_LOCKED | FLAG_TURN_SCREEN_ON | FLAG_DISMISS_KEYGUARD;
        assertEquals(lock, activity.getWindow().getAttributes().flags & lock);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(vibrating());
        assertEquals(State.STARTED, shadowOf(activity.mMediaPlayer).getState());
        assertTrue(activity.mMediaPlayer.isLooping());
        // While ringing, playback uses the music stream, which is raised to the ring level of 5
        // while the ring stream is muted to 0.
        assertEquals(STREAM_MUSIC, shadowOf(activity.mMediaPlayer).getTheAudioStreamType());
        assertEquals(5, audio.getStreamVolume(STREAM_MUSIC));
        assertEquals(0, audio.getStreamVolume(STREAM_RING));

        // Screen off and on: a second stop.
        controller.pause().stop().restart().resume();
        // Checked after a second stop, so the restored values must still be the pre-ring 5 and 3,
        // not the ringing 0 and 5.
        assertVolumesRestoredOnStop();
    }

    @Test
    public void unplayableRingtoneLeavesVolumesAlone() {
        // Preparing the ringtone throws, and volumes must stay at their baseline.
        ShadowMediaPlayer.addException(ringtone, new RuntimeException());
        ring("Mum", 5);

        assertVolumesRestoredOnStop();
    }

    @Test
    public void silentPhoneWithEmptyNameShowsBlankAndNeitherRingsNorChangesVolumes() {
        // A ring volume of 0 stands for a silent phone, so no sound, no vibration, and music stays
        // at 3.
        CallsReceivedActivity activity = ring("", 0);

        assertEquals("", activity.tvUserName.getText().toString());
        assertFalse(activity.mMediaPlayer.isPlaying());
        assertFalse(vibrating());
        assertEquals(3, audio.getStreamVolume(STREAM_MUSIC));
    }

    @Test
    public void answerStopsRingingAndCountsMinutesAndSeconds() throws InterruptedException {
        CallsReceivedActivity activity = ring("Mum", 5);
        activity.ivPickCall.performClick();

        assertEquals(State.STOPPED, shadowOf(activity.mMediaPlayer).getState());
        assertEquals(View.GONE, activity.ivPickCall.getVisibility());
        assertEquals(View.GONE, activity.ivDisconnectCall.getVisibility());
        assertEquals(View.VISIBLE, activity.ivPickedCall.getVisibility());
        assertEquals(R.drawable.userimage_aftercallpick,
                shadowOf(activity.ivUserImage.getDrawable()).getCreatedFromResId());
        assertEquals("00:00", activity.tvTimer.getText().toString());

        // The counter is bumped to 74 before a tick; the loop then drains the main looper for up
        // to 5 seconds until the text changes, and one more second makes 75, shown as 01 minute
        // and 15 seconds.
        activity.totalSeconds = 74;
        for (int i = 0; i < 50 && "00:00".equals(activity.tvTimer.getText().toString()); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("01:15", activity.tvTimer.getText().toString());
    }

    @Test
    public void declineClosesAndRestoresOnStop() {
        CallsReceivedActivity activity = ring("Mum", 5);
        // Taken before declining so its release can be checked after the activity finishes.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        activity.ivDisconnectCall.performClick();

        assertEquals(State.STOPPED, shadowOf(activity.mMediaPlayer).getState());
        assertTrue(activity.isFinishing());
        assertVolumesRestoredOnStop();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void endingAnsweredCallClosesAndRestoresVolumes() throws InterruptedException {
        CallsReceivedActivity activity = ring("Mum", 5);
        activity.ivPickCall.performClick();
        activity.ivPickedCall.performClick();

        assertTrue(activity.isFinishing());
        assertVolumesRestoredOnStop();
        controller.destroy();
        // Waits past one timer tick after destroy; totalSeconds still being 0 shows the counter
        // has stopped.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper();
        assertEquals(0, activity.totalSeconds);
    }

    @Test
    public void unansweredCallClosesItselfAfterSixtySeconds() throws InterruptedException {
        CallsReceivedActivity activity = ring("Mum", 5);
        // One tick short of 60; the loop waits up to 5 seconds for a task to land on the main
        // looper, so the timeout is counted off the main thread.
        activity.unpickedCounter = 59;
        for (int i = 0; i < 50 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(100);
        assertFalse(activity.isFinishing()); // the close waits for the UI thread

        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(State.STOPPED, shadowOf(activity.mMediaPlayer).getState());
    }

}
