/*
 * Creates a light sans-serif typeface into a static field, then opens FakeCallActivity and
 * finishes, so Back does not return here.
 */
package com.zallarex.prankcall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

public class Splash extends Activity {

    public static Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        startActivity(new Intent(this, FakeCallActivity.class));
        finish();
    }

}
