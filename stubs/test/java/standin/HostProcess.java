// Test-side host: each test is a new process of the app. Robolectric runs every test in one JVM and
// calls this provider's reset after each (it is listed in META-INF/services), so no app-wide
// singleton, local broadcast receiver or plugged-in terminal outlives its test.
package standin;

import android.support.v4.content.LocalBroadcastManager;

import com.draneza.Zyecb.util.PARAM;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;

public class HostProcess implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        PARAM.requestQueue = null;
        TerminalUsbConnection.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
