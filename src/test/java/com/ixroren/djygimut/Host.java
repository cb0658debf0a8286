/*
 * Both lists are static and are shared by every call in the test run, so each test must end with
 * destroyAll, or its services and pending intents carry over into the next test. The run method
 * drains Robolectric's queue of intents the app started into the waiting list, then hands the
 * first match to start. The await method pumps the main looper until a condition holds, and
 * command builds intents from alternating name and value strings.
 */
package com.ixroren.djygimut;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts services the way Android does, hands on the ones that the app starts, and records the
 * app's local broadcasts. Services started here are destroyed by destroyAll.
 */
final class Host
{
    /**
     * Holds every controller that start made, in start order; its size also becomes each new start
     * id, so the ids count 1, 2, 3 across a test.
     */
    private static final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
    /**
     * Services that the app started and a test has not run yet.
     */
    private static final List<Intent> waiting = new ArrayList<>();

    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    static <T extends Service> T start(Class<T> type, Intent intent)
    {
        // create runs onCreate before startCommand delivers the intent, the order Android uses for
        // a service that is not yet running.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        controllers.add(controller);
        controller.startCommand(0, controllers.size());
        return controller.get();
    }

    /**
     * Starts the next service of this type that the app asked Android to start.
     */
    static <T extends Service> T run(Class<T> type)
    {
        // Each call to getNextStartedService takes one intent off Robolectric's queue; moving them
        // all into waiting keeps intents for other service types for a later run.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; )
            waiting.add(intent);
        for (Intent intent : waiting)
            if (intent.getComponent().getClassName().equals(type.getName()))
            {
                // The return straight after the removal means the loop never advances on the
                // changed list, which would otherwise throw ConcurrentModificationException.
                waiting.remove(intent);
                return start(type, intent);
            }
        throw new AssertionError("the app started no " + type.getSimpleName());
    }

    static void destroyAll()
    {
        for (ServiceController<? extends Service> controller : controllers)
            controller.destroy();
        controllers.clear();
        // Clearing waiting too stops an intent one test started but never ran from being run by
        // the next test.
        waiting.clear();
    }

    /**
     * Records the local broadcasts of the given actions, in the order they arrive.
     */
    static List<Intent> record(String... actions)
    {
        // The list is returned while it is still live: the receiver adds to it as broadcasts are
        // delivered, and callers read and remove from it as it fills.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent that has no categories matches regardless, so adding the default category only
        // widens the filter to broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Runs the main looper until the condition holds, while the services' own threads work.
     */
    static void await(Callable<Boolean> condition) throws Exception
    {
        long deadline = System.currentTimeMillis() + 10000;
        while (true)
        {
            // Idling delivers the work posted to the main looper, which includes local broadcasts
            // queued by the services' threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            // The deadline is tested after the condition, so a condition that becomes true on the
            // last pass still succeeds.
            if (System.currentTimeMillis() > deadline)
                fail("timed out");
            // The short sleep gives the services' threads time to run between passes.
            Thread.sleep(5);
        }
    }

    static Intent command(String action, String... extras)
    {
        Intent intent = new Intent(action);
        // Extras come in name and value pairs, so command(a, "K", "v") puts K=v; an odd count
        // makes extras[i + 1] run past the end and throws.
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }
}
