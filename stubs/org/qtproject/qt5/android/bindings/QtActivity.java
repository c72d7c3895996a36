/*
 * Stand-in for Qt 5's Android activity (Qt's Android bindings), which no registry here serves.
 * The real one loads the app's native libraries and runs its C++ side; that is not rebuilt here.
 * This is a plain Activity, so that MainActivity builds and starts.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
