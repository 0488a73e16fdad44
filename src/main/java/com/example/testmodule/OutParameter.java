package com.example.testmodule;

public class OutParameter {
    /*
    200:成功  201：蓝牙已打开  202：蓝牙未打开  500：服务异常*/

    public int code = 200;//状态码
    public String msg = "";//返回信息
    public Object data = null;//返回数据
}
