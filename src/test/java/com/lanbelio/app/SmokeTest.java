package com.lanbelio.app;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resources() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("com.lanbelio.app:drawable/bg_card", c.getResources().getResourceName(2131230850));
        assertEquals("Lanbelio", c.getString(R.string.app_name));
        Robolectric.buildActivity(MainActivity.class).setup();
    }
}
