/*
 * An Android activity, hosted by Qt, that links Bluetooth LE scanning, GPS provider state and
 * screen keep-awake to native C++ code. onCreate gets the adapter, builds one of two scan
 * callbacks depending on API level, and registers a receiver for location provider changes.
 * startScanning and stopScanning then test the same API level, so they start and stop the callback
 * instance built there. Results from either callback pass through onScanCallback, which forwards
 * them to the native deviceFoundCallback.
 */
package com.quavorio.jbl.eoncompact;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.WindowManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
    /**
     * Set in onCreate and null until then. getMainActivity returns it to native code, and both
     * scan callbacks forward their results through it.
     */
    public static MainActivity thiz = null;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    /**
     * Only one of this and mDeviceFoundCallBackNew is set, chosen by the API level check in
     * onCreate; the other stays null.
     */
    private BluetoothAdapter.LeScanCallback mDeviceFoundCallback = null;

    private ScanCallback mDeviceFoundCallBackNew = null;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        thiz = this;

        // If getting the manager or adapter throws, the error is only logged and mBluetoothAdapter
        // stays null, which stopScanning checks for.
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBluetoothManager = getApplicationContext().getSystemService(BluetoothManager.class);
            }
            else {
                mBluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            }

            mBluetoothAdapter = mBluetoothManager.getAdapter();
        } catch (Throwable t) {
            Log.d("BluetoothManager Exception: ", t.getMessage());
            Log.d("BluetoothManager Exception: ", String.valueOf(t.getCause()));

            t.printStackTrace();
        }

        // Lollipop and later use the BluetoothLeScanner callback; older releases use the adapter's
        // LeScanCallback. Both end in onScanCallback with the same device, RSSI and raw record
        // arguments.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDeviceFoundCallBackNew = new ScanCallback()
            {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {

                    BluetoothDevice anDevice = result.getDevice();
                    byte[] anData = result.getScanRecord().getBytes();
                    int nRssi = result.getRssi();

                    anDevice.getUuids();

                    thiz.onScanCallback(anDevice, nRssi, anData);
                }
            };
        }
        else {
            mDeviceFoundCallback = new BluetoothAdapter.LeScanCallback()
            {
                @Override
                public void onLeScan(final BluetoothDevice anDevice, final int anRSSI, final byte[] aanScanRecord) {
                    thiz.onScanCallback(anDevice, anRSSI, aanScanRecord);
                }
            };
        }

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(gpsReceiver, filter);
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onDestroy()
    {
        unregisterReceiver(gpsReceiver);
        super.onDestroy();
    }

    //Statics for c++
    public static MainActivity getMainActivity() {
        Log.d("Bluetooth: ", "getMainActivity");
        return thiz;
    }

    /**
     * Logs and returns without calling native code when either the device or the scan record is
     * null.
     */
    private void onScanCallback(BluetoothDevice anDevice, final int anRSSI, final byte[] aanScanRecord) {

        if (anDevice == null) {
            Log.d("Bluetooth: ", "ERROR: BluetoothAdapter.LeScanCallback callback called with null BluetoothDevice");
            return;
        }

        if (aanScanRecord == null)
        {
            Log.d("Bluetooth: ", "ERROR: BluetoothAdapter.LeScanCallback callback called with null scanRecord");
            return;
        }

        String anAddress = anDevice.getAddress();
        String aName = anDevice.getName();
        BluetoothClass aClass = anDevice.getBluetoothClass();
        // A device that reports no BluetoothClass is passed on with class 0.
        int deviceClass = aClass != null ? aClass.getDeviceClass() : 0;

        //Pass on to C++
        deviceFoundCallback(aanScanRecord, anAddress, aName, deviceClass, anRSSI);
    }

    /*
    * Stay alive stuff
    */
    public void enableSleep() {

        Log.d("sleep", "EnableSleeping");

        // Window flags must be changed on the UI thread, so the change is posted; a caller on
        // another thread returns before the flag is cleared.
        runOnUiThread(new Runnable() {
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public void disableSleep() {

        Log.d("sleep", "disableSleeping");

        runOnUiThread(new Runnable() {
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /*
     *
     * GPS Stuff.
     *
     *
     */
    public static native void onGpsEnabled(boolean aenabled);

    private final BroadcastReceiver gpsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // On any provider change it reads the current GPS state and reports it, so native code
            // can receive the same value again when some other provider changed.
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION))
            {
                LocationManager loc = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                boolean anGPSenabled = loc.isProviderEnabled(LocationManager.GPS_PROVIDER);

                onGpsEnabled(anGPSenabled);
            }
        }
    };

    /* END GPS */


    /*
    * BLE stuff
    * */
    public static native void permissionGranted();
    /**
     * Called once for each accepted scan result, with the raw advertisement bytes, the device
     * address, its name, its device class (0 when unknown) and the RSSI.
     */
    public static native void deviceFoundCallback(byte[] aanScanRecord, String aAddress, String aName, int deviceClass, int anRSSI);
    public static native void hostPoweredOnCallback();


    public void startScanning ()
    {
        Log.d("Bluetooth: ", "startScanning");

        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();

                List<ScanFilter> arrayFilter = new ArrayList<ScanFilter>(); //Create ArrayList for filter

                // On this path only advertisements carrying this service UUID reach the callback.
                // The older startLeScan path below sets no filter, so every LE device found there
                // is reported.
                ScanFilter anUUIDFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000FDDF-0000-1000-8000-00805F9B34FB")).build();
                arrayFilter.add(anUUIDFilter);

                ScanSettings.Builder scanSettingsbuilder = new ScanSettings.Builder();

                // Low latency mode scans most aggressively, trading battery for faster discovery.
                scanSettingsbuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

                scanner.startScan(arrayFilter, scanSettingsbuilder.build(), mDeviceFoundCallBackNew);
            }
            else {
                mBluetoothAdapter.startLeScan(mDeviceFoundCallback);
            }
        }
        catch (Exception anException) {
            // Failures are only logged; native code gets no signal that scanning did not start.
            Log.d("Bluetooth: ", "ERROR: startScanning() threw exception: " + anException.getMessage());
        }
    }

    /*
        * Stop searching for BLE devices.
        */
    public void stopScanning() {

        Log.d("Bluetooth: ", "stopScanning");
        try {
            // Skips everything when the adapter could not be obtained in onCreate.
            if(mBluetoothAdapter != null) {

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    bluetoothLeScanner.stopScan(mDeviceFoundCallBackNew);
                }
                else {
                    mBluetoothAdapter.stopLeScan(mDeviceFoundCallback);
                }
            }
        }
        catch (Exception anException) {
            Log.d("Bluetooth: ", "ERROR: stopScanning() threw exception: " + anException.getMessage());
        }
    }

    /**
     * Fills the caller's array in place, so its length sets how many random bytes are produced. A
     * new SecureRandom is created on each call.
     */
    public void getBleRandomMac(byte[] buffer)
    {
        SecureRandom random = new SecureRandom();
        random.nextBytes(buffer);
    }
}
