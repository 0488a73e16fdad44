// Stand-in for the printer vendor's SDK (not served by any registry here): the Bluetooth link.
// Adapter calls go to the Context's BluetoothAdapter. There is no printer, so what is written
// while a device is open is kept in memory and getWrittenData() returns it.
package POSAPI;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class POSBluetoothAPI extends POSInterfaceAPI {
    private static final Map<Context, POSBluetoothAPI> instances = new HashMap<>();

    private final BluetoothAdapter adapter;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private BluetoothDevice device;

    private POSBluetoothAPI(Context context) {
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    }

    public static synchronized POSBluetoothAPI getInstance(Context context) {
        return instances.computeIfAbsent(context, POSBluetoothAPI::new);
    }

    public boolean isBTSupport() {
        return adapter != null;
    }

    public int getState() {
        return adapter.getState();
    }

    public Set<BluetoothDevice> getBondedDevices() {
        return adapter.getBondedDevices();
    }

    public boolean startDiscovery() {
        return adapter.startDiscovery();
    }

    public boolean isDiscovery() {
        return adapter.isDiscovering();
    }

    public boolean cancelDiscovery() {
        return adapter.cancelDiscovery();
    }

    @Override
    public int OpenDevice(String nameOrAddress) {
        if (adapter == null || adapter.getState() != BluetoothAdapter.STATE_ON) {
            return ERR_PROCESSING;
        }
        for (BluetoothDevice bonded : adapter.getBondedDevices()) {
            if (nameOrAddress.equals(bonded.getName()) || nameOrAddress.equals(bonded.getAddress())) {
                device = bonded;
                return POS_SUCCESS;
            }
        }
        return ERR_PARAM;
    }

    @Override
    public int CloseDevice() {
        device = null;
        return POS_SUCCESS;
    }

    @Override
    public int WriteData(byte[] data) {
        if (device == null) {
            return ERR_PROCESSING;
        }
        written.write(data, 0, data.length);
        return POS_SUCCESS;
    }

    public byte[] getWrittenData() {
        return written.toByteArray();
    }
}
