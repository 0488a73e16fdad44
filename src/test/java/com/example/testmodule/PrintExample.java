/*
 * Runs every call of the Bluetooth print module once, in order, against a JSON input file under
 * Robolectric, with the shadow Bluetooth adapter switched on. The input's "bonded" array becomes
 * the adapter's bonded devices before the search. The "found" array is broadcast as ACTION_FOUND
 * after SearchBluetooth. The list, connect, label and detailed-list calls then follow in that
 * order, each with a callback that prints the method name and its result as JSON. Last, the bytes
 * POSBluetoothAPI collected are printed, with control bytes made visible.
 */
package com.example.testmodule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import POSAPI.POSBluetoothAPI;

/**
 * The start: plays the Weex host's part under Robolectric and runs every job on the input file
 * given with -Dinput (see README), printing what each JSCallback receives and what the printer got.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Test
    public void run() throws Exception {
        // Without -Dinput the path is example/input.json, relative to the working directory, and
        // the file is read as UTF-8.
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("input", "example/input.json"))), "UTF-8"));
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // POSBluetoothAPI.OpenDevice returns ERR_PROCESSING unless the adapter is STATE_ON, so
        // without this the connect and both prints would fail.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (Object item : input.getJSONArray("bonded")) {
            bonded.add(device(adapter, (JSONObject) item, BluetoothDevice.BOND_BONDED));
        }
        shadowOf(adapter).setBondedDevices(bonded);

        BlueToothPrintModule module = new BlueToothPrintModule();
        module.mWXSDKInstance = new WXSDKInstance(app);
        // The found devices are broadcast only after this call, as in the module's tests, so that
        // the search can pick them up.
        module.SearchBluetooth(print("SearchBluetooth"));
        for (Object item : input.getJSONArray("found")) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                    device(adapter, (JSONObject) item, BluetoothDevice.BOND_NONE)));
            // Idling the main looper delivers each broadcast at once; otherwise GetBlueToothList
            // could run before the found devices reach the list.
            shadowOf(Looper.getMainLooper()).idle();
        }
        module.GetBlueToothList(print("GetBlueToothList"));
        // "connect" may be a name or an address, but OpenDevice matches only bonded devices, so a
        // device from "found" fails here, and the prints after it fail too.
        module.ConnectBluetooth(input.getString("connect"), print("ConnectBluetooth"));
        module.PrintLabel(input.getJSONObject("label"), print("PrintLabel"));
        module.PrintDetailedList(input.getJSONObject("list"), print("PrintDetailedList"));

        // getInstance keeps one POSBluetoothAPI per Context, so the application Context reaches
        // its written bytes; GB18030 decodes the Chinese label text.
        String printed = new String(POSBluetoothAPI.getInstance(app).getWrittenData(), Charset.forName("GB18030"));
        StringBuilder shown = new StringBuilder();
        for (char c : printed.toCharArray()) {
            // Each byte below 0x20 other than a newline is shown as two hex digits, so the closing
            // ESC FF CAN appears as <1B><0C><18>.
            shown.append(c < 0x20 && c != '\n' ? String.format("<%02X>", (int) c) : String.valueOf(c));
        }
        System.out.println("Printer received:\n" + shown);
    }

    private static BluetoothDevice device(BluetoothAdapter adapter, JSONObject json, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(json.getString("address"));
        shadowOf(device).setName(json.getString("name"));
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /**
     * The lambda implements only invoke, and invokeAndKeepAlive falls back to it, so every result
     * is printed, repeated list updates included.
     */
    private static JSCallback print(String method) {
        return data -> System.out.println(method + " " + JSON.toJSONString(data));
    }
}
