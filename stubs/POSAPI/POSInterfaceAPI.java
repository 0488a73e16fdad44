// Stand-in for the printer vendor's SDK (not served by any registry here): the link to a printer
// that POSSDK_2 sends its ESC/POS bytes through. Returns 1000 on success, else an error code.
package POSAPI;

public abstract class POSInterfaceAPI {
    public static final int POS_SUCCESS = 1000;
    public static final int ERR_PROCESSING = 1001;
    public static final int ERR_PARAM = 1002;

    public abstract int OpenDevice(String device);

    public abstract int CloseDevice();

    public abstract int WriteData(byte[] data);
}
