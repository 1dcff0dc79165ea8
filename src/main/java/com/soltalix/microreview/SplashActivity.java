package com.soltalix.microreview;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.soltalix.microreview.dialog.PrivacyFragment;

/**
 * Launcher: shows the consent dialog until it has been accepted, then goes straight to the main screen.
 */
public class SplashActivity extends FragmentActivity {

    /**
     * Skips the dialog once consent is stored; on the first launch the flag is absent and reads as
     * false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSharedPreferences("Splash", MODE_PRIVATE).getBoolean("start_page", false)) {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes this screen from the back stack, so back from the main screen does
            // not return here.
            finish();
        } else if (savedInstanceState == null) {
            // After recreation the fragment manager restores the dialog itself, so showing it
            // again would stack a second copy.
            new PrivacyFragment().show(getSupportFragmentManager(), "privacy");
        }
    }
}
