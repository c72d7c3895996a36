/*
 * Stand-in for the app's C++ side, which Qt loads on a device and which is not in this repository.
 * It takes the place of MainActivity's native methods under Robolectric and records each call with
 * its arguments, first the method's name.
 */
package com.quavorio.jbl.eoncompact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity
{
    public static final List<List<Object>> calls = new ArrayList<List<Object>>();

    @Implementation
    protected static void onGpsEnabled(boolean aenabled) {
        calls.add(Arrays.<Object>asList("onGpsEnabled", aenabled));
    }

    @Implementation
    protected static void deviceFoundCallback(byte[] aanScanRecord, String aAddress, String aName, int deviceClass, int anRSSI) {
        calls.add(Arrays.<Object>asList("deviceFoundCallback", aanScanRecord, aAddress, aName, deviceClass, anRSSI));
    }
}
