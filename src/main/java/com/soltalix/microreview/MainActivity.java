package com.soltalix.microreview;

import android.app.Activity;

/**
 * The app's main screen, opened once the consent dialog has been accepted.
 */
public class MainActivity extends Activity {
}
