package com.torbefen.mobil.stub;

import com.torbefen.mobil.TorbefenActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Stand-in for the game's native engine (libcynexmobil): keeps the text the activity hands to it. */
@Implements(value = TorbefenActivity.class, isInAndroidSdk = false)
public class ShadowTorbefenActivity extends ShadowNativeActivity {
    public static final List<String> engineText = new CopyOnWriteArrayList<>();

    /**
     * No native code runs; texts only collect in engineText until reset empties it.
     */
    @Implementation
    protected static void nativeOnText(String s) {
        engineText.add(s);
    }

    @Resetter
    public static void reset() {
        engineText.clear();
    }
}
