// Test-side host (what Android itself would do for the app's BLE service under Robolectric, which
// only records startService/bindService): builds MinipayBleService when the app starts it and hands
// its binder to the app's binds as soon as the service exists, once for each bound connection as
// Android does, so that AppContext's ConnectionManager -> MinipayBleProxy -> MinipayBleService path
// runs against a CardTerminal.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.draneza.Zyecb.app.AppContext;
import com.quavovik.minipay.lib.communication.ble.MinipayBleService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public final class TerminalHost {
    private static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS";

    private static Application app;
    private static ServiceController<MinipayBleService> service;
    private static int served;
    private static Intent lastServed;
    private static final List<ServiceConnection> delivered = new ArrayList<>();

    private TerminalHost() {
    }

    /**
     * Installs the terminal as the BLE peer, has the app's own ConnectionManager connect to it and
     * idles until the link is up: afterwards the terminal is connected and ready.
     */
    public static AppContext connect(CardTerminal terminal) {
        terminal.installBle();
        AppContext context = (AppContext) RuntimeEnvironment.getApplication();
        context.getConnectionManager().connectBleDevice(terminal.getAddress());
        idle();
        return context;
    }

    /**
     * Idles the main looper like shadowOf(getMainLooper()).idle(), and plays the host: a
     * MinipayBleService the app has started is built (once) and started with the app's intent, and
     * the app's binds get its binder.
     */
    public static void idle() {
        for (int round = 0; round < 10; round++) {
            boolean started = serveStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (!started && !serveStartedServices()) {
                return;
            }
        }
    }

    /** The service the host built, or null. */
    public static MinipayBleService getService() {
        return service == null || app != RuntimeEnvironment.getApplication() ? null : service.get();
    }

    private static boolean serveStartedServices() {
        Application current = RuntimeEnvironment.getApplication();
        if (app != current) {
            app = current;
            service = null;
            served = 0;
            lastServed = null;
            delivered.clear();
        }
        List<Intent> intents = shadowOf(current).getAllStartedServices();
        boolean started = false;
        for (; served < intents.size(); served++) {
            Intent intent = intents.get(served);
            ComponentName component = intent.getComponent();
            if (component == null || !MinipayBleService.class.getName().equals(component.getClassName())
                    || !intent.hasExtra(EXTRA_DEVICE_ADDRESS) || intent == lastServed) {
                continue; // binds are listed too: the proxy binds with the intent it started
            }
            lastServed = intent;
            if (service == null) {
                service = Robolectric.buildService(MinipayBleService.class, intent).create();
                deliverBinds(current); // before the start command, which idles the looper
            }
            service.withIntent(intent).startCommand(0, served + 1);
            started = true;
        }
        return deliverBinds(current) || started;
    }

    /** Binds with flag 0 wait for the service; a bound connection is told once, as Android does. */
    private static boolean deliverBinds(Application current) {
        if (service == null) {
            return false;
        }
        boolean told = false;
        List<ServiceConnection> bound = shadowOf(current).getBoundServiceConnections();
        delivered.retainAll(bound);
        for (ServiceConnection connection : new ArrayList<>(bound)) {
            if (!delivered.contains(connection)) {
                delivered.add(connection);
                // Unlike Android, which calls onBind once and reuses the binder, this calls onBind
                // for every new connection and passes null instead of the binding intent.
                connection.onServiceConnected(new ComponentName(current, MinipayBleService.class),
                        service.get().onBind(null));
                told = true;
            }
        }
        return told;
    }
}
