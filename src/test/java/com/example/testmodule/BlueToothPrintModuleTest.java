package com.example.testmodule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import com.taobao.weex.WXSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BlueToothPrintModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    private final BlueToothPrintModule module = new BlueToothPrintModule();
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setBondedDevices(Set.of(device("00:11:22:33:44:55", "Printer", true)));
        module.mWXSDKInstance = new WXSDKInstance(app);
    }

    private BluetoothDevice device(String address, String name, boolean bonded) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        return device;
    }

    private OutParameter result() {
        return (OutParameter) results.get(results.size() - 1);
    }

    @Test
    public void searchListsBondedDevicesThenAddsEachFoundDeviceOnce() {
        module.SearchBluetooth(results::add);
        assertEquals(201, result().code);
        assertEquals("Printer", ((List<BluetoothList>) result().data).get(0).BluetoothName);

        Intent found = new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("66:77:88:99:AA:BB", "Other", false));
        app.sendBroadcast(found);
        app.sendBroadcast(found);
        shadowOf(Looper.getMainLooper()).idle();

        List<BluetoothList> list = (List<BluetoothList>) results.get(results.size() - 1);
        assertEquals(2, list.size());
        assertEquals("66:77:88:99:AA:BB", list.get(1).BluetoothAddress);
        assertEquals(0, list.get(1).status);
    }
}
