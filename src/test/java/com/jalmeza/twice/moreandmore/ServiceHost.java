/*
 * A JUnit rule for Robolectric tests that runs an app's services in-process and collects the local
 * broadcasts they send. before and after bracket each test by registering and unregistering the
 * recorder. start creates one controller per service class name and passes every intent to it with
 * a rising start id. runUntil keeps idling the main looper and feeding queued startService intents
 * to start until its condition holds. start, destroy and after share the map of running
 * controllers, so after destroys whatever a test left running.
 */
package com.jalmeza.twice.moreandmore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

// Plays Android's part for the app's services: one running instance a service class, each started
// intent handed to it, and local broadcasts recorded. LocalBroadcastManager outlives a test, so
// the receivers of a test's services go when it ends.
final class ServiceHost extends ExternalResource {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Copy-on-write, so iterating it in received(action) or printing it in runUntil sees a fixed
     * snapshot even if a broadcast is recorded meanwhile.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private final IntentFilter filter = new IntentFilter();
    /**
     * Shared by all services, so the first start gets 1 and the next start of any service gets 2.
     */
    private int startId;

    // Records the local broadcasts of the given actions.
    ServiceHost(String... actions) {
        for(String action : actions)
            filter.addAction(action);
        // An IntentFilter rejects an intent carrying a category it lacks, so broadcasts tagged
        // with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
    }

    @Override
    protected void before() {
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @Override
    protected void after() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for(ServiceController<? extends Service> controller : running.values())
            controller.destroy();
    }

    /**
     * Matches the exact action in arrival order and gives an empty list when none came; action
     * must not be null.
     */
    List<Intent> received(String action) {
        List<Intent> intents = new ArrayList<>();
        for(Intent intent : received)
            if(action.equals(intent.getAction()))
                intents.add(intent);
        return intents;
    }

    Intent intent(Class<? extends Service> service, String action) {
        return new Intent(action, null, app, service);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        // The intent must name a component, as intent() and the app's explicit starts do.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        try {
            if(controller == null) {
                // The service is created only on its first start; later starts reuse that
                // instance.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, controller);
            }
        } catch(ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }

    // Ends the service's running instance, as Android does when the service is stopped.
    void destroy(Class<? extends Service> service) {
        // The service must be running, or remove returns null; a later start builds a fresh
        // instance.
        running.remove(service.getName()).destroy();
    }

    // Delivers broadcasts and starts the services that the app asks for, until done or 10 s.
    void runUntil(BooleanSupplier done) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while(true) {
            // Runs tasks posted to the main thread, which delivers pending local broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if(next != null) {
                start(next);
                // Idles again before checking done, since the new start may have posted more work.
                continue;
            }
            if(done.getAsBoolean())
                return;
            if(System.nanoTime() > deadline)
                fail("timed out; received " + received);
            try {
                Thread.sleep(5);
            } catch(InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
