/*
 * Pulls the started-service intents the shadow application recorded and runs each on a freshly
 * built service, draining an IntentService's worker looper and then the main looper; runAll
 * repeats this until none remain.
 */
package net.quatalor.shariah;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the services the app starts. Under Robolectric a started service is only recorded; these
 * run it as the system would, one intent at a time.
 */
final class Services {

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Creates the intent's service and hands it the intent; an IntentService's worker is waited
     * for. Then the service is destroyed and the main thread gets what was posted to it.
     */
    static void run(Intent intent) throws Exception {
        // The service class comes from the intent's component, so only explicit intents can be
        // run.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        if (service.get() instanceof IntentService) {
            shadowOf(worker(service.get())).idle();
        }
        // Destroying after each intent means every intent gets a new instance with start id 1.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs every started service, and those they start in turn.
     */
    static void runAll() throws Exception {
        for (Intent intent = next(); intent != null; intent = next()) {
            run(intent);
        }
    }

    static Looper worker(Service service) {
        // mServiceLooper is IntentService's private field, so this only yields a looper for
        // IntentService subclasses.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }
}
