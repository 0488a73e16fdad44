/*
 * Exposes Bluetooth scanning, printer connection and label printing to Weex JavaScript through
 * callbacks. SearchBluetooth sets up the adapter fields and fills the shared device list: bonded
 * devices get status 1, and the receiver adds unbonded devices found during discovery with status
 * 0. ConnectBluetooth depends on those fields, so it needs SearchBluetooth to have run first; on
 * success it creates pos_blue. PrintLabel and PrintDetailedList refuse to run while pos_blue is
 * null. Each print method checks its JSON fields, builds a list of text lines, then sends them one
 * by one through PrintText. The connect and print methods report an OutParameter whose code is 200
 * on success and 500 on failure.
 */
package com.example.testmodule;

import POSAPI.POSBluetoothAPI;
import POSAPI.POSInterfaceAPI;

import POSSDK.POSSDK_2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class BlueToothPrintModule extends WXModule {

    public static final int ERR_PARAM = 1002;
    public static final int ERR_PROCESSING = 1001;
    /**
     * SDK calls return this value on success; the codes sent to JavaScript are the separate
     * 200/201/202/500 set in OutParameter.
     */
    public static final int POS_SUCCESS = 1000;

    private POSBluetoothAPI mBluetoothAdapter;
    private POSInterfaceAPI interface_blue = null;
    /**
     * Null until a ConnectBluetooth call succeeds; a failed connect sets it back to null, while an
     * exception during connect leaves it unchanged.
     */
    private POSSDK_2 pos_blue = null;

    /**
     * Shared by every search and never cleared, so entries build up across calls; indexOf uses
     * BluetoothList.equals, which compares addresses only, so a device seen again keeps its first
     * name and status.
     */
    private List<BluetoothList> bluetoothLists = new ArrayList<BluetoothList>();
    JSCallback jsCallback;
    /**
     * The callback of the latest SearchBluetooth, kept alive while its scan runs.
     */
    JSCallback searchCallback;

    /**
     * Registered only by SearchBluetooth and unregistered by itself when discovery finishes; it
     * reads searchCallback at each event, so a newer SearchBluetooth call takes over the results
     * of a scan already running.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Bonded devices are skipped here because SearchBluetooth has already listed them
                // with status 1.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    BluetoothList bluetoothList = new BluetoothList();
                    bluetoothList.BluetoothName = device.getName();
                    bluetoothList.BluetoothAddress = device.getAddress();
                    bluetoothList.status = 0;
                    //判断接收到的蓝牙是否已经保存到集合中，不存在就添加记录集合
                    int index = bluetoothLists.indexOf(bluetoothList);
                    if (index == -1) {
                        bluetoothLists.add(bluetoothList);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {
                //扫描结束，注销广播，最后一次回调
                mWXSDKInstance.getContext().unregisterReceiver(this);
                searchCallback.invoke(bluetoothLists);
                // Returning here stops the keep-alive call below from running after the final
                // invoke.
                return;
            }
            // This runs once per found device and sends the whole list each time to the callback
            // of the search that started the scan.
            searchCallback.invokeAndKeepAlive(bluetoothLists);
        }
    };

    /**
     * 搜索蓝牙设备，并回调蓝牙名称
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void SearchBluetooth(final JSCallback jsCallback) {
        // Each JS method overwrites jsCallback; the receiver reports scan results to searchCallback.
        this.jsCallback = jsCallback;
        this.searchCallback = jsCallback;
        OutParameter outParameter = new OutParameter();
        // Stays 500 with an empty message when isBTSupport is false, because neither inner branch
        // runs.
        outParameter.code = 500;
        try {
            // These two fields are set only here, and ConnectBluetooth reads both.
            mBluetoothAdapter = POSBluetoothAPI.getInstance(mWXSDKInstance.getContext());
            interface_blue = POSBluetoothAPI.getInstance(mWXSDKInstance.getContext());
            if (mBluetoothAdapter.isBTSupport()) {
                if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    outParameter.code = 201;
                    outParameter.msg = "蓝牙已打开！！";
                    Set<BluetoothDevice> bluetoothDevices = mBluetoothAdapter
                            .getBondedDevices();
                    // data is filled only when at least one device is bonded; otherwise JavaScript
                    // gets code 201 with null data.
                    if (bluetoothDevices.size() > 0) {
                        for (BluetoothDevice bluetoothDevice : bluetoothDevices) {
                            BluetoothList bluetoothList = new BluetoothList();
                            bluetoothList.BluetoothName = bluetoothDevice.getName();
                            bluetoothList.BluetoothAddress = bluetoothDevice.getAddress();
                            bluetoothList.status = 1;
                            if (bluetoothLists.indexOf(bluetoothList) == -1) {
                                bluetoothLists.add(bluetoothList);
                            }
                        }
                        outParameter.data = bluetoothLists;
                    }
                    IntentFilter filter = new IntentFilter(
                            BluetoothDevice.ACTION_FOUND);
                    // Both actions are needed: found events add devices, and the finished event
                    // sends the final list and unregisters the receiver.
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    // 注册广播
                    mWXSDKInstance.getContext().registerReceiver(mReceiver, filter);
                    //开启蓝牙扫描
                    mBluetoothAdapter.startDiscovery();
                } else {
                    outParameter.code = 202;
                    outParameter.msg = "请打开设备蓝牙！再进行搜索！";
                }
            }
        } catch (Exception e) {
            // Any exception, including one from getInstance, ends with code 500 and the
            // exception's message.
            outParameter.msg = e.getMessage();
            outParameter.code = 500;
        }
        // This result covers only the adapter state and any bonded devices. Devices found later
        // arrive through the receiver on this same callback, so it is kept alive.
        jsCallback.invokeAndKeepAlive(outParameter);
    }

    /**
     * 获取蓝牙名称
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void GetBlueToothList(final JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        // Returns what has been gathered so far without scanning: empty before any
        // SearchBluetooth, and possibly still growing while a scan runs.
        jsCallback.invoke(bluetoothLists);
    }


    /**
     * 连接蓝牙打印机
     *
     * @param blueToothName
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void ConnectBluetooth(String blueToothName, final JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        OutParameter outParameter = new OutParameter();
        outParameter.code = 500;
        // A null or empty name fails before the adapter is touched.
        if (blueToothName == null || blueToothName.length() == 0) {
            outParameter.msg = "失败未获取到参数！";
            jsCallback.invoke(outParameter);
            return;
        }
        try {
            if (mBluetoothAdapter.isDiscovery()) {
                //停止扫描
                mBluetoothAdapter.cancelDiscovery();
            }

            // Only a return equal to POS_SUCCESS (1000) counts as connected; any other value
            // closes the device.
            int result = interface_blue.OpenDevice(blueToothName);
            if (result == POS_SUCCESS) {
                outParameter.code = 200;
                outParameter.msg = "连接成功！";
                // Each successful connect wraps the opened interface in a new POSSDK_2, replacing
                // any earlier one.
                pos_blue = new POSSDK_2(interface_blue);
            } else {
                //断开连接
                interface_blue.CloseDevice();
                outParameter.msg = "连接失败！";
                pos_blue = null;
            }
        } catch (Exception ex) {
            outParameter.msg = ex.getMessage();
        }
        jsCallback.invoke(outParameter);
    }


    /**
     * 打印标签centerprint
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void PrintLabel(JSONObject jsonObject, final JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        OutParameter outParameter = new OutParameter();
        outParameter.code = 500;
        try {
            // Requires a successful ConnectBluetooth; otherwise the thrown message goes back with
            // code 500.
            if (pos_blue == null) {
                throw new Exception("获取打印设备服务失败！");
            }
            //init center print
            List<String> Content = new ArrayList<>();

            //add Label Title
            String LabelTitle = jsonObject.getString("LabelTitle");
            // Only a null title gets the default; an empty title is printed as it is, unlike the
            // fields checked with IsNullOrEmpty.
            if (LabelTitle == null) {
                LabelTitle = "退货标签";
            }

            // The leading spaces are the only centering the title gets.
            Content.add("                " + LabelTitle);

            //check print type
            String PrintType = jsonObject.getString("print_type");
            // print_type and boxNumber are required for every label. Only the exact value "2" adds
            // the owner, customer, address, quantity and return-date lines; any other value prints
            // just the title and the barcode.
            if (IsNullOrEmpty(PrintType)) {
                throw new Exception("获取打印类型异常");
            }

            String BoxNumber = jsonObject.getString("boxNumber");
            if (IsNullOrEmpty(BoxNumber)) {
                throw new Exception("获取箱号异常");
            }

            //print single
            if (PrintType.equals("2")) {
                //check owner
                String OwnerName = jsonObject.getString("owner_name");
                if (IsNullOrEmpty(OwnerName)) {
                    throw new Exception("获货主异常");
                }

                Content.add("货主:" + OwnerName);

                //check customer
                String CustomerName = jsonObject.getString("customer_name");
                if (IsNullOrEmpty(CustomerName)) {
                    throw new Exception("获客户异常");
                }

                Content.add("客户:" + CustomerName);

                //ship address
                String ShipAddressName = jsonObject.getString("ship_address_name");
                if (IsNullOrEmpty(ShipAddressName)) {
                    throw new Exception("获取运输地异常");
                }

                Content.add("运输地:" + ShipAddressName);

                //qty
                String Qty = jsonObject.getString("qty");
                // Quantity is the one optional field in this branch: null becomes "0", while an
                // empty string prints as empty.
                if (Qty == null) {
                    Qty = "0";
                }
                Content.add("数量:" + Qty);

                //ReturnDate
                String ReturnDate = jsonObject.getString("return_date");
                if (IsNullOrEmpty(ReturnDate)) {
                    throw new Exception("获取退货日期异常");
                }

                Content.add("退货日期:" + ReturnDate);

            }

            //set point
            // All checks above run before anything is sent. A missing field therefore throws
            // before the printer receives any data.
            pos_blue.pageModeSetStartingPosition(50, 0);

            //print width and hight
            int codelen = BoxNumber.length();
            // These go to barcodePrint1Dimension in the order data, length, width, type, height,
            // HRI position, HRI font, so iWidth comes before iType; for boxNumber "BX1234",
            // codelen is 6.
            int iType = 2;
            int iWidth = 72;
            int iHeight = 100;
            int iHriFontType = 1;
            int iHriFontPosition = 0;

            //print
            int result = pos_blue.barcodePrint1Dimension(BoxNumber, codelen, iWidth, iType, iHeight, iHriFontPosition, iHriFontType);
            // The reported result depends only on the barcode call; the text lines and the feeds
            // below never change it.
            if (result != POS_SUCCESS) {
                outParameter.msg = "打印失败";
                outParameter.code = 500;
            } else {
                outParameter.msg = "打印成功";
                outParameter.code = 200;
            }
            result = pos_blue.systemFeedLine(1);

            // The text lines print only if the one-line feed after the barcode succeeds; the final
            // feed, page print and clear run either way.
            if (result == POS_SUCCESS) {
                if (Content.size() > 0) {
                    for (int i = 0; i < Content.size(); i++
                    ) {
                        // The return value is ignored, and PrintText uses none of the trailing
                        // style arguments.
                        PrintText(pos_blue, 0, Content.get(i), 0, 0, 0, 0, 0, 0, 0, 0, 0);
                    }
                }
            }

            //吐出内容
            pos_blue.systemFeedLine(4);
            // Print and clear are called only after every barcode and text command has been sent.
            pos_blue.pageModePrint();
            pos_blue.pageModeClearBuffer();

        } catch (Exception ex) {
            // Validation failures arrive here, so their messages reach JavaScript with code 500.
            outParameter.msg = ex.getMessage();
            outParameter.code = 500;
        }
        jsCallback.invoke(outParameter);
    }


    /**
     * 打印详细清单内容
     *
     * @param jsonObject
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void PrintDetailedList(JSONObject jsonObject, final JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        OutParameter outParameter = new OutParameter();
        outParameter.code = 500;
        try {

            // The printer check comes before the null check on jsonObject, so with no connection
            // that message wins.
            if (pos_blue == null) {
                throw new Exception("获取打印设备服务失败！");
            }
            if (jsonObject == null) {
                throw new Exception("失败未获取到参数！");
            }
            //init center print
            List<String> Content = new ArrayList<>();

            // Unlike PrintLabel, a missing or empty title throws here instead of getting a
            // default.
            String LabelTitle = jsonObject.getString("LabelTitle");
            if (IsNullOrEmpty(LabelTitle)) {
                throw new Exception("获取打印标题失败！");
            }
            Content.add("                 " + LabelTitle);

            String ReturnOrderNumber = jsonObject.getString("return_order_number");
            if (IsNullOrEmpty(ReturnOrderNumber)) {
                throw new Exception("获取退货入库单失败！");
            }
            Content.add("退货单号:" + ReturnOrderNumber);

            //check print type
            String PrintType = jsonObject.getString("print_type");
            if (IsNullOrEmpty(PrintType)) {
                throw new Exception("获取打印类型异常");
            }

            String OwnerName = jsonObject.getString("owner_name");
            if (IsNullOrEmpty(OwnerName)) {
                throw new Exception("获货主异常");
            }
            Content.add("货主:" + OwnerName);
            //check customer
            //print form
            if (PrintType.equals("1")) {
                // Reached only when print_type is exactly "1"; any other non-empty value takes the
                // box-number branch.
                String CustomerName = jsonObject.getString("customer_name");
                if (IsNullOrEmpty(CustomerName)) {
                    throw new Exception("获客户异常");
                }

                Content.add("客户:" + CustomerName);

                String ShipAddressName = jsonObject.getString("ship_address_name");
                if (IsNullOrEmpty(ShipAddressName)) {
                    throw new Exception("获取运输地异常");
                }

                Content.add("地址:" + ShipAddressName);

                String Order_source = jsonObject.getString("order_source");
                if (IsNullOrEmpty(Order_source)) {
                    throw new Exception("获取关联单号异常");
                }

                Content.add("关联单号:" + Order_source);

                // fastjson matches keys exactly, so "Box_Qty" here and "Barcode_qty" below must
                // match the casing the JavaScript side sends.
                String Box_qty = jsonObject.getString("Box_Qty");
                if (IsNullOrEmpty(Box_qty)) {
                    throw new Exception("获取项数失败");
                }

                Content.add("箱数:" + Box_qty);
            } else {
                String BoxNumber = jsonObject.getString("boxNumber");
                if (IsNullOrEmpty(BoxNumber)) {
                    throw new Exception("获取箱号异常");
                }

                Content.add("箱号:" + BoxNumber);

                String Barcode_qty = jsonObject.getString("Barcode_qty");
                if (IsNullOrEmpty(Barcode_qty)) {
                    throw new Exception("获取项数失败");
                }

                Content.add("条码数量:" + Barcode_qty);
            }

            //attibute
            JSONArray AttributeType_count = jsonObject.getJSONArray("AttributeType_count");
            // An empty array throws. Elements are joined on one line, so
            // [{Attribute:A,AttributeCount:2},{Attribute:B,AttributeCount:3}] gives "A:2  B:3  ".
            if (AttributeType_count.size() <= 0) {
                throw new Exception("获取项数失败");
            }

            String attributeValue = "";

            for (Object item : AttributeType_count
            ) {
                // An element that is not a JSON object throws ClassCastException, which the catch
                // reports as code 500.
                JSONObject val = (JSONObject) item;
                attributeValue += val.getString("Attribute") + ":" + val.getString("AttributeCount") + "  ";
            }

            Content.add(attributeValue);
            Content.add("---------------------------------------------");
            //print detailed
            Content.add("条码              名称                   数量");
            JSONArray ProductDetail = jsonObject.getJSONArray("ProductDetail");
            int TotalQty = 0;
            for (Object item : ProductDetail
            ) {
                JSONObject val = (JSONObject) item;
                String barcode = val.getString("barcode");
                String product_name = val.getString("product_name");
                String quantity = val.getString("qty");
                // Columns are separated by fixed runs of spaces, so they line up only when the
                // values have similar widths.
                Content.add(barcode + "        " + product_name + "            " + quantity);
                //count total qty
                TotalQty += Integer.parseInt(quantity);
            }
            Content.add("---------------------------------------------");
            Content.add("                                       合计:" + TotalQty);
            // Uses the device's default time zone at the moment the list is built.
            Content.add("打印日期:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            //print content
            if (Content.size() > 0) {
                for (int i = 0; i < Content.size(); i++
                ) {
                    PrintText(pos_blue, 0, Content.get(i), 0, 0, 0, 0, 0, 0, 0, 0, 0);
                }
            }
            // Success depends only on this final feed, since PrintText results are ignored; this
            // method does not call the page-mode print and clear that PrintLabel uses.
            if (pos_blue.systemFeedLine(3) != POS_SUCCESS) {
                outParameter.msg = "打印失败";
            } else {
                outParameter.msg = "打印成功";
                outParameter.code = 200;
            }
        } catch (Exception e) {
            outParameter.msg = e.getMessage();
            outParameter.code = 500;
        }
        jsCallback.invoke(outParameter);
    }

    /**
     * 打印所有字段内容
     *
     * @param pos
     * @param printStyle
     * @param string
     * @param textSize
     * @param typeface
     * @param bFontBold
     * @param bFontReverse
     * @param textLineSpacing
     * @param bold
     * @param italics
     * @param underline
     * @param rotate
     * @return
     */
    public int PrintText(POSSDK_2 pos, int printStyle, String string,
                         int textSize, int typeface, int bFontBold, int bFontReverse,
                         int textLineSpacing, int bold, int italics, int underline, int rotate) {
        try {
            // buffer.length counts bytes, not characters; two common Chinese characters encode to
            // 4 bytes in GB18030.
            byte[] buffer = string.getBytes("GB18030");
            pos.textPrint(buffer, buffer.length);
            int result = pos_blue.systemFeedLine(1);
            // A failed feed returns its code. Otherwise, including when the encoding is
            // unsupported, the method returns POS_SUCCESS.
            if (result != POS_SUCCESS) {
                return result;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return POS_SUCCESS;
    }

    /**
     * 判断字符串是否为空
     *
     * @param string
     * @return
     */
    public static boolean IsNullOrEmpty(String string) {
        // Whitespace-only strings count as non-empty, so " " passes every required-field check.
        if (string == null || "".equals(string)) {
            return true;
        }
        return false;
    }

}
