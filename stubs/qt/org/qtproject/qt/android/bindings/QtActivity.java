/*
 * STAND-IN for Qt for Android's QtActivity (not rebuilt): a plain Activity, so that the app's
 * activities compile and start without Qt's native libraries.
 */
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
