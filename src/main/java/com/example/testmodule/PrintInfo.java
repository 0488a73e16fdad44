package com.example.testmodule;

//打印信息
public class PrintInfo {
    /**
     * String fields start empty rather than null, and qty starts at 0.
     */
    public String boxNumber = "";   //箱号
    public String ownerName = ""; //货主名称
    public String customerName = ""; //客户
    public String shipAddressName = ""; //运输地址
    public int  qty = 0;           //数量
    public String date = ""; //打印日期
}
