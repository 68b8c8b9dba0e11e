/*
 * Reads a caller name and number from two text fields and, when the call button is tapped, uses
 * AlarmManager to schedule a broadcast to CallBroadCastReceiver five seconds later with both
 * values as extras, then closes the screen.
 */
package com.zallarex.prankcall;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class FakeCallActivity extends Activity {

    /**
     * Extra keys for the entered name and number; the tests read the same keys back from the
     * started call screen.
     */
    public static final String USER_NAME = "USER_NAME";
    public static final String PHONE_NUMBER = "PHONE_NUMBER";

    /**
     * Added to the current wall-clock time to get the alarm's trigger time.
     */
    public static final long CALL_DELAY_MILLIS = 5000;

    EditText etUserName, etPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fake_call);
        etUserName = findViewById(R.id.etUserName);
        etPhoneNumber = findViewById(R.id.etPhoneNumber);

        findViewById(R.id.btnCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleCall();
                finish();
            }
        });
    }

    public void scheduleCall() {
        Intent intent = new Intent(this, CallBroadCastReceiver.class);
        intent.putExtra(USER_NAME, etUserName.getText().toString());
        intent.putExtra(PHONE_NUMBER, etPhoneNumber.getText().toString());
        // With request code 0 and FLAG_UPDATE_CURRENT, a repeated tap reuses the same
        // PendingIntent with the newest extras; recent Android versions require a mutability flag
        // such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP counts in wall-clock time and wakes the device, and set() lets the system
        // deliver the alarm somewhat later than the delay.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CALL_DELAY_MILLIS, pendingIntent);
    }

}
