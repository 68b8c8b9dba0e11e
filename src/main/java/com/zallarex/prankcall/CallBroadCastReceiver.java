/*
 * Handles a broadcast by opening the fake incoming-call screen. It copies the phone number and
 * user name extras from the received intent into the intent that starts the activity.
 */
package com.zallarex.prankcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, CallsReceivedActivity.class);
        i.putExtra(FakeCallActivity.PHONE_NUMBER, intent.getStringExtra(FakeCallActivity.PHONE_NUMBER));
        i.putExtra(FakeCallActivity.USER_NAME, intent.getStringExtra(FakeCallActivity.USER_NAME));
        // The new-task flag is required because a receiver's context has no activity task to start
        // the screen in.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(i);
    }

}
