/*
 * Shared by the tests to reach the application, drain the main looper, poll for a condition and
 * step through started services one at a time. It also records local broadcasts and serves fixed
 * bodies over HTTP. A test calls resetBroadcasts before creating its Broadcasts recorders, so they
 * register with a fresh manager. It then moves through the chain of services with runNext or
 * clearStartedServices, and uses idle or waitFor before asserting. runNext fails when services
 * start in a different order than the test expects.
 */
package com.elrizo.SunidhiChauhanSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: Robolectric runs no service that another one starts, so a test hands each on
 * itself; a song host on 127.0.0.1; a recorder of local broadcasts.
 */
final class Host {
    private Host() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The manager is a process-wide singleton: a new one per test keeps receivers apart. */
    static void resetBroadcasts() throws Exception {
        // Reflection on the private static field mInstance; setting it to null makes the next
        // getInstance build a new manager.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void idle() {
        // Runs every task queued on the main looper, which is where local broadcasts are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, running the looper each
        // time; the final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the next service started, which must be of the given class, as the system would. */
    static <S extends Service> S runNext(Class<S> type) throws Exception {
        Intent intent = shadowOf(app()).getNextStartedService();
        // Fails unless the next started service is of the expected class, so tests also pin the
        // order in which services are started.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        S service = Robolectric.buildService(type, intent).create().get();
        // onHandleIntent is protected, so it is called by reflection, at once on the test's
        // thread; other services get onStartCommand with start id 1.
        if (service instanceof IntentService) {
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            service.onStartCommand(intent, 0, 1);
        }
        idle();
        return service;
    }

    static void clearStartedServices() {
        // The loop body is empty because getNextStartedService removes each intent it returns.
        while (shadowOf(app()).getNextStartedService() != null) {
        }
    }

    static final class Broadcasts extends BroadcastReceiver {
        /**
         * Every matching broadcast in order of arrival; last searches it from the end.
         */
        final List<Intent> received = new ArrayList<>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions)
                filter.addAction(action);
            // An intent's categories must all be in the filter, so adding CATEGORY_DEFAULT lets
            // broadcasts carrying that category match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        List<String> actions() {
            List<String> names = new ArrayList<>();
            for (Intent intent : received)
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            return names;
        }

        Intent last(String action) {
            // Searches from the newest; matching on a dot before the name keeps ERROR from
            // matching an action ending in, say, XERROR.
            for (int i = received.size() - 1; i >= 0; i--)
                if (received.get(i).getAction().endsWith("." + action))
                    return received.get(i);
            return null;
        }
    }

    /** Serves each path with the given content type and body; other paths answer 404. */
    static HttpServer songServer(String... pathTypeBody) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int i = 0;
            // Steps through the (path, type, body) triples; i stops at the matching path or runs
            // past the end.
            while (i < pathTypeBody.length && !pathTypeBody[i].equals(exchange.getRequestURI().getPath()))
                i += 3;
            byte[] body = (i < pathTypeBody.length ? pathTypeBody[i + 2] : "not found").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", i < pathTypeBody.length ? pathTypeBody[i + 1] : "text/plain");
            // Sends the body's exact length; a miss answers 404 with text/plain "not found".
            exchange.sendResponseHeaders(i < pathTypeBody.length ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
