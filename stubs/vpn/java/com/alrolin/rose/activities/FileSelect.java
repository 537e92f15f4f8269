/* Stand-in for the OpenVPN engine's file chooser (not served by any registry); the app only names it. */
package com.alrolin.rose.activities;

import android.app.Activity;

/**
 * An empty activity that shows nothing, unlike the engine's file browser.
 */
public class FileSelect extends Activity {
}
