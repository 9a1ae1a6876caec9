/*
 * Plays the Android system's part for Robolectric tests: it keeps one created instance of each
 * service class, runs intents on them as startService would, and pumps the main looper until no
 * work is left. Tests call reset in setup and teardown, because the service registry and the
 * start-id counter are static and would otherwise carry into the next test. start runs a single
 * intent. settle repeatedly idles the main looper and runs any service starts the app queued,
 * stopping only after several quiet rounds. await repeats settle until a condition holds.
 */
package galvetor.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part that Android plays for the app, for the start and the tests: it keeps one
 * instance of each service, hands it the intents that other components queued with startService,
 * lets an IntentService's worker finish them, and delivers the main looper's messages (local
 * broadcasts, AsyncTask results).
 */
final class Host {
    /**
     * Keyed by class name, so each service class has one controller, and it lives until reset.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by every start and pre-incremented, so the first start id is 1. reset does not clear
     * it, so ids keep rising across tests.
     */
    private static int startId;

    private Host() {
    }

    /** Destroys the running services, as Android does when the app's process goes. */
    static void reset() {
        // destroy runs each service's onDestroy before the map forgets it, so the next service
        // call builds a fresh instance.
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
    }

    /** The running instance of a service, created on first use as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            // create() runs onCreate, so an IntentService already has its worker looper by the
            // time start looks for it.
            controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
        }
        // The cast holds because the entry under cls's name was always built from cls itself.
        return (T) controller.get();
    }

    /** Lets the app bind its cache service, as Android would. */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        // Creates the cache service if needed, then registers the binder from its onBind, so a
        // later bindService for that component is answered with it.
        shadowOf(app).setComponentNameAndServiceForBindService(cache, service(AudioCacheService.class).onBind(new Intent().setComponent(cache)));
    }

    /** Starts a service with an intent, as startService does; an IntentService's worker runs it through. */
    static void start(Intent intent) {
        try {
            // The intent must name an explicit component; a class that cannot be found ends up as
            // the IllegalStateException below.
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // IntentService keeps its worker looper in a private field. Idling that looper by
                // reflection runs the queued work on this thread, so the work is finished when
                // start returns.
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                Looper looper = (Looper) field.get(service);
                if (looper != null) shadowOf(looper).idle();
            }
        } catch (ReflectiveOperationException e) {
            // Wraps the class-lookup and reflection failures as unchecked, so callers need no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Runs queued service starts and main-looper work until the app is quiet. */
    static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        // quiet counts consecutive rounds that found no queued start, and any start resets it.
        // settle therefore returns only after five empty rounds in a row, which adds at least
        // about 50 ms of sleeps.
        for (int quiet = 0; quiet < 5; ) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                ComponentName component = next.getComponent();
                // Only explicit intents to this app's own package are run, and bind requests are
                // skipped. Other dequeued intents are dropped.
                if (component != null && component.getPackageName().equals(app.getPackageName()) && !isBind(next)) start(next);
                quiet = 0;
            } else {
                quiet++;
                try {
                    // The pause gives background threads time to post their results to the main
                    // looper before the next idle.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the loop still carries on to its quiet count.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Robolectric lists a bindService among the starts too; a plain service's intent with no action is one. */
    private static boolean isBind(Intent intent) {
        try {
            // An intent with no action is treated as a bind unless its target is an IntentService.
            // For example, an action-less intent for AudioCacheService returns true and is
            // skipped, while any intent that carries an action returns false.
            return intent.getAction() == null && !IntentService.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            // An unknown class counts as a start, and start then fails on it with
            // IllegalStateException.
            return false;
        }
    }

    /** Settles until the condition holds, or fails after a few seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each settle, so a condition that already holds returns
        // at once. The deadline is only checked between settles, so a slow settle can run past
        // five seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            settle();
        }
    }
}
