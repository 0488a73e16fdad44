// Stand-in for the printer vendor's SDK (not served by any registry here): each call builds the
// ESC/POS bytes for its arguments and sends them through the interface, returning its code.
package POSSDK;

import POSAPI.POSInterfaceAPI;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class POSSDK_2 {
    private static final byte ESC = 0x1B, GS = 0x1D, LF = 0x0A, FF = 0x0C, CAN = 0x18;

    private final POSInterfaceAPI port;

    public POSSDK_2(POSInterfaceAPI port) {
        this.port = port;
    }

    public int textPrint(byte[] text, int length) {
        return port.WriteData(Arrays.copyOf(text, length));
    }

    public int systemFeedLine(int lines) {
        byte[] feed = new byte[lines];
        Arrays.fill(feed, LF);
        return port.WriteData(feed);
    }

    public int barcodePrint1Dimension(String data, int length, int width, int type, int height,
                                      int hriPosition, int hriFont) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{GS, 'h', (byte) height, GS, 'w', (byte) width,
                GS, 'H', (byte) hriPosition, GS, 'f', (byte) hriFont, GS, 'k', (byte) type, (byte) length});
        out.write(data.getBytes(), 0, length);
        return port.WriteData(out.toByteArray());
    }

    public int pageModeSetStartingPosition(int x, int y) {
        return port.WriteData(new byte[]{ESC, '$', (byte) x, (byte) (x >> 8), GS, '$', (byte) y, (byte) (y >> 8)});
    }

    public int pageModePrint() {
        return port.WriteData(new byte[]{ESC, FF});
    }

    public int pageModeClearBuffer() {
        return port.WriteData(new byte[]{CAN});
    }
}
