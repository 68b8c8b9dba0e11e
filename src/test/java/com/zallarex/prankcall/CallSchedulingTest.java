/*
 * Robolectric tests follow the launch-and-schedule path: splash to the form screen, form to a
 * wake-up alarm, and the alarm's broadcast to CallsReceivedActivity with the entered name and
 * number intact.
 */
package com.zallarex.prankcall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.*;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class CallSchedulingTest {

    /**
     * Alarms and started activities are read from the application because the receiver starts the
     * call screen on the application context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchSetsTypefaceAndOpensFakeCallScreen() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

        assertNotNull(Splash.typeface);
        assertEquals(FakeCallActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void callSetsAlarmWhoseBroadcastOpensCallScreen() throws Exception {
        FakeCallActivity activity = Robolectric.buildActivity(FakeCallActivity.class).setup().get();
        activity.etUserName.setText("Mum");
        activity.etPhoneNumber.setText("555");
        // Captured before the click so the trigger time can be bounded from below; for example,
        // before = 1000 requires a trigger at 6000 or later.
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.btnCall).performClick();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + FakeCallActivity.CALL_DELAY_MILLIS);
        assertTrue(activity.isFinishing());

        // Firing the PendingIntent only queues the broadcast, so the main looper is idled to
        // deliver it to the receiver before the started activity is checked.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CallsReceivedActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Mum", started.getStringExtra(FakeCallActivity.USER_NAME));
        assertEquals("555", started.getStringExtra(FakeCallActivity.PHONE_NUMBER));
    }

    @Test
    public void receiverStartsCallScreenInNewTask() {
        // onReceive is called directly with a plain context, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK, which the test asserts.
        new CallBroadCastReceiver().onReceive(app, new Intent().putExtra(FakeCallActivity.PHONE_NUMBER, "123"));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CallsReceivedActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("123", started.getStringExtra(FakeCallActivity.PHONE_NUMBER));
    }

}
