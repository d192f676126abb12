package com.torbefen.mobil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TorbefenActivityTest {
    @Test
    public void runsWhileAliveAndKeepsTheScreenOn() {
        ActivityController<TorbefenActivity> c = Robolectric.buildActivity(TorbefenActivity.class).setup();
        assertTrue(TorbefenActivity.sRunning);
        assertTrue((c.get().getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        c.pause().stop().destroy();
        assertFalse(TorbefenActivity.sRunning);
    }
}
