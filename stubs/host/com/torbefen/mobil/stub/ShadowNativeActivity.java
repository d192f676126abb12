package com.torbefen.mobil.stub;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the native side of NativeActivity (the game's engine library can't be loaded here):
 * onCreate runs Activity.onCreate alone, so no native code is looked up or started.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    /**
     * Unlike NativeActivity, which loads and starts the native library here, only
     * Activity.onCreate runs.
     */
    @Implementation
    protected void onCreate(Bundle saved) {
        reflector(ActivityReflector.class, realActivity).onCreate(saved);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle saved);
    }
}
