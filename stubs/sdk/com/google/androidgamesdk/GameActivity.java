// Stand-in for the Android Game SDK's GameActivity, whose native surface and game loop can't run here: a plain activity.
package com.google.androidgamesdk;

import android.app.Activity;

/**
 * Extends plain Activity here; the Android Game SDK's GameActivity builds on AppCompatActivity.
 */
public class GameActivity extends Activity {
}
