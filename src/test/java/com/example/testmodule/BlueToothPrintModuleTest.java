package com.example.testmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import POSAPI.POSBluetoothAPI;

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

    private OutParameter connected() {
        module.SearchBluetooth(results::add);
        module.ConnectBluetooth("Printer", results::add);
        return result();
    }

    private String printed() {
        return new String(POSBluetoothAPI.getInstance(app).getWrittenData(), Charset.forName("GB18030"));
    }

    private static JSONObject label() {
        return JSON.parseObject("{print_type:'2',boxNumber:'BX001',owner_name:'O1',customer_name:'C1',"
                + "ship_address_name:'A1',qty:'7',return_date:'2026-12-18'}");
    }

    private static JSONObject list() {
        return JSON.parseObject("{LabelTitle:'List',return_order_number:'R1',print_type:'1',owner_name:'O1',"
                + "customer_name:'C1',ship_address_name:'A1',order_source:'S1',Box_Qty:'2',"
                + "AttributeType_count:[{Attribute:'Good',AttributeCount:'2'}],"
                + "ProductDetail:[{barcode:'B1',product_name:'P1',qty:'3'},{barcode:'B2',product_name:'P2',qty:'5'}]}");
    }

    /** Each key ("": none), removed from the input, ends the print in 500 with its message before anything is sent. */
    private void assertEachMissingFails(BiConsumer<JSONObject, JSCallback> print, JSONObject input, String... keysAndMessages) {
        connected();
        for (int i = 0; i < keysAndMessages.length; i += 2) {
            JSONObject without = (JSONObject) input.clone();
            without.remove(keysAndMessages[i]);
            print.accept(without, results::add);
            assertEquals(500, result().code);
            assertEquals(keysAndMessages[i + 1], result().msg);
        }
        assertEquals("", printed());
    }

    /** As Weex's page does, lets the callback go after invoke: later results are lost. */
    private JSCallback oneShot() {
        return new JSCallback() {
            private boolean released;

            @Override
            public void invoke(Object data) {
                invokeAndKeepAlive(data);
                released = true;
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                if (!released) {
                    results.add(data);
                }
            }
        };
    }

    @Test
    public void searchListsBondedDevicesThenAddsEachFoundDeviceOnce() {
        module.SearchBluetooth(oneShot());
        assertEquals(201, result().code);
        assertEquals("Printer", ((List<BluetoothList>) result().data).get(0).BluetoothName);
        module.GetBlueToothList(data -> { });

        Intent found = new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("66:77:88:99:AA:BB", "Other", false));
        app.sendBroadcast(found);
        app.sendBroadcast(found);
        shadowOf(Looper.getMainLooper()).idle();

        List<BluetoothList> list = (List<BluetoothList>) results.get(results.size() - 1);
        assertEquals(2, list.size());
        assertEquals("66:77:88:99:AA:BB", list.get(1).BluetoothAddress);
        assertEquals(0, list.get(1).status);

        // The scan's end sends the list a last time, and the receiver stops.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("66:77:88:99:AA:CC", "Late", false)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, results.size());
        assertEquals(2, list.size());
    }

    @Test
    public void listHoldsWhatTheSearchGathered() {
        module.SearchBluetooth(results::add);
        module.GetBlueToothList(results::add);
        assertEquals("00:11:22:33:44:55", ((List<BluetoothList>) results.get(1)).get(0).BluetoothAddress);
    }

    @Test
    public void connectOpensABondedPrinter() {
        OutParameter connect = connected();
        assertEquals(200, connect.code);
        assertEquals("连接成功！", connect.msg);
    }

    @Test
    public void printLabelSendsBarcodeAndLabelLines() {
        connected();
        module.PrintLabel(label(), results::add);
        assertEquals(200, result().code);
        String printed = printed();
        assertTrue(printed, printed.contains("\u001Dk\u0002\u0005BX001\n                退货标签\n货主:O1\n客户:C1\n"
                + "运输地:A1\n数量:7\n退货日期:2026-12-18\n"));
        assertTrue(printed.endsWith("\u001B\u000C\u0018"));
    }

    @Test
    public void printDetailedListSendsProductsAndTotal() {
        connected();
        module.PrintDetailedList(list(), results::add);
        assertEquals(200, result().code);
        String printed = printed();
        assertTrue(printed, printed.contains("客户:C1\n地址:A1\n关联单号:S1\n箱数:2\nGood:2  \n"));
        assertTrue(printed, printed.contains("B1        P1            3\nB2        P2            5\n"));
        assertTrue(printed, printed.contains("合计:8\n"));
    }

    @Test
    public void searchWithBluetoothOffReports202() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        module.SearchBluetooth(results::add);
        assertEquals(202, result().code);
    }

    @Test
    public void connectFailsWithoutArgumentOrForADeviceNotBonded() {
        module.SearchBluetooth(results::add);
        module.ConnectBluetooth("", results::add);
        assertEquals("失败未获取到参数！", result().msg);
        module.ConnectBluetooth("66:77:88:99:AA:BB", results::add);
        assertEquals(500, result().code);
        assertEquals("连接失败！", result().msg);
    }

    @Test
    public void printingNeedsAConnection() {
        module.SearchBluetooth(results::add);
        module.PrintLabel(label(), results::add);
        assertEquals("获取打印设备服务失败！", result().msg);
        module.PrintDetailedList(list(), results::add);
        assertEquals("获取打印设备服务失败！", result().msg);
        assertEquals("", printed());
    }

    @Test
    public void printLabelNamesEachMissingField() {
        assertEachMissingFails(module::PrintLabel, label(), "boxNumber", "获取箱号异常", "print_type", "获取打印类型异常",
                "owner_name", "获货主异常", "customer_name", "获客户异常", "ship_address_name", "获取运输地异常",
                "return_date", "获取退货日期异常");
    }

    @Test
    public void printLabelKeepsAGivenTitleAndPrintsOnlyItOutsideType2() {
        connected();
        JSONObject input = label();
        input.put("print_type", "1");
        input.put("LabelTitle", "Return");
        input.remove("owner_name");
        module.PrintLabel(input, results::add);
        assertEquals(200, result().code);
        assertTrue(printed(), printed().contains("BX001\n                Return\n\n\n\n\n\u001B"));
    }

    @Test
    public void printDetailedListOtherTypePrintsBoxNumberAndBarcodeCount() {
        connected();
        JSONObject input = list();
        input.put("print_type", "3");
        input.put("boxNumber", "BX9");
        input.put("Barcode_qty", "4");
        module.PrintDetailedList(input, results::add);
        assertTrue(printed(), printed().contains("货主:O1\n箱号:BX9\n条码数量:4\nGood:2  \n"));
    }

    @Test
    public void printDetailedListNamesMissingFields() {
        JSONObject input = list();
        input.put("AttributeType_count", new ArrayList<>());
        assertEachMissingFails(module::PrintDetailedList, input, "ship_address_name", "获取运输地异常",
                "order_source", "获取关联单号异常", "", "获取项数失败");
    }
}
