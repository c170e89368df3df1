// Test-side USB link to the card terminal stand-in: Robolectric's UsbDeviceConnection shadow sends
// every bulk transfer out; this one hands OUT transfers (CCID messages) to the installed
// CardTerminal and fills IN transfers with its answers (-1, as on a timeout, when it has none).
// Registered for all tests in src/test/resources/robolectric.properties; HostProcess resets it.
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.quavovik.minipay.lib.communication.usb.UsbDeviceManager;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class TerminalUsbConnection extends ShadowUsbDeviceConnection {
    static CardTerminal terminal;
    private final ConcurrentLinkedQueue<byte[]> answers = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (terminal == null) {
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            byte[] answer = answers.poll();
            if (answer == null) {
                // Returned at once: the timeout is ignored, whereas Android waits up to it.
                return -1;
            }
            System.arraycopy(answer, 0, buffer, 0, answer.length);
            return answer.length;
        }
        // The whole buffer goes to the terminal, not only its first length bytes as on Android.
        answers.add(terminal.ccid(buffer));
        return length;
    }

    /** No terminal plugged in, the app's USB state fresh. */
    public static void reset() {
        terminal = null;
        UsbDeviceManager.isConnect = false;
        UsbDeviceManager.isUsb = false;
        ReflectionHelpers.setStaticField(UsbDeviceManager.class, "usbDeviceManager", null);
    }
}
