/*
 * Tests MainActivity under Robolectric, where ShadowMainActivity replaces its native methods with
 * ones that record each call, name first, in a static list. Each test starts the activity through
 * launch(), then drives it through shadowed Bluetooth scanning, location broadcasts, window flags
 * or MAC filling. It checks the result either in shadow state or in the recorded native calls.
 * Because that list is static and shared by every test, it must be emptied before each one.
 */
package com.quavorio.jbl.eoncompact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMainActivity.class)
public class MainActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearNativeCalls() {
        // Runs before every test, so indices such as calls.get(0) count only this test's calls.
        ShadowMainActivity.calls.clear();
    }

    /** Starts MainActivity as the launcher does, from its package's launcher intent. */
    private MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry no longer names MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so any work the activity does on startup has
        // already happened.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void startKeepsTheActivityForNativeCode() {
        MainActivity activity = launch();
        assertSame(activity, MainActivity.getMainActivity());
    }

    @Test
    public void startsWithoutBluetoothAndScanningOnlyLogs() {
        ShadowContextImpl base = Shadow.extract(app.getBaseContext());
        // With no Bluetooth service registered, startup and both scan calls must finish without
        // throwing.
        base.setSystemService(Context.BLUETOOTH_SERVICE, null);

        MainActivity activity = launch();
        assertSame(activity, MainActivity.getMainActivity());
        activity.startScanning();
        activity.stopScanning();
    }

    @Test
    public void scanReportsEachDeviceUntilStopped() {
        MainActivity activity = launch();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());

        activity.startScanning();
        // startScanning must register exactly one scan, with one service UUID filter and
        // low-latency mode.
        assertEquals(1, scanner.getActiveScans().size());
        ShadowBluetoothLeScanner.ScanParams scan = scanner.getActiveScans().get(0);
        assertEquals(1, scan.scanFilters().size());
        assertEquals(ParcelUuid.fromString("0000FDDF-0000-1000-8000-00805F9B34FB"), scan.scanFilters().get(0).getServiceUuid());
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());

        byte[] record = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xDF, (byte) 0xFD};
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Left");
        // getDeviceClass() keeps only the bits under 0x1FFC, so 0x240414 reaches native code as
        // 0x0414, which is 1044.
        shadowOf(device).setBluetoothClass(new BluetoothClass(0x240414));
        // The callback is called by hand because the shadow scanner never reports results itself.
        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, ScanRecord.parseFromBytes(record), -40, 0));

        List<Object> call = ShadowMainActivity.calls.get(0);
        assertEquals("deviceFoundCallback", call.get(0));
        // The raw advertisement bytes must reach native code unchanged, not re-encoded from the
        // parsed ScanRecord.
        assertArrayEquals(record, (byte[]) call.get(1));
        assertEquals(Arrays.<Object>asList("00:11:22:33:44:55", "Left", 0x240414 & 0x1FFC, -40), call.subList(2, 6));

        activity.stopScanning();
        // stopScanning must unregister the same callback, leaving no active scans.
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void gpsStateReachesNativeCodeOnEachProviderChange() {
        launch();
        LocationManager location = app.getSystemService(LocationManager.class);

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Broadcasts are delivered on the main looper, so it is idled before the receiver's native
        // call is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.<Object>asList("onGpsEnabled", true), last(ShadowMainActivity.calls));

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.<Object>asList("onGpsEnabled", false), last(ShadowMainActivity.calls));
    }

    /**
     * Only the newest call is checked, since startup may add other calls first.
     */
    private static List<Object> last(List<List<Object>> calls) {
        return calls.get(calls.size() - 1);
    }

    @Test
    public void disableSleepKeepsTheScreenOnUntilEnableSleep() {
        MainActivity activity = launch();

        activity.disableSleep();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        activity.enableSleep();
        // enableSleep must clear just this flag.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void bleRandomMacFillsTheGivenArrayInPlace() {
        MainActivity activity = launch();
        byte[] first = new byte[6];
        byte[] second = new byte[6];

        activity.getBleRandomMac(first);
        activity.getBleRandomMac(second);
        // Two six-byte arrays filled in place must differ, so each call writes new bytes rather
        // than returning one fixed value.
        assertFalse(Arrays.equals(first, second));
    }
}
