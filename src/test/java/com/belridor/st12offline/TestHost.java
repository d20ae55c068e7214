/*
 * Stands in for Android in the Robolectric tests. It starts services that code asked for, gathers
 * local broadcasts, and serves HTTP on the loopback address so downloads need no outside network.
 * A Broadcasts instance must exist before the code under test sends anything. Its await must run
 * on the test thread, since it drives the main looper that delivers queued local broadcasts.
 */
package com.belridor.st12offline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays Android's part for the tests: starts the services asked for, and collects local broadcasts. */
final class TestHost {
    private TestHost() { }

    /** Starts each service that was asked for with startService or startForegroundService, as Android would. */
    @SuppressWarnings("unchecked")
    static void startRequestedServices() throws ClassNotFoundException {
        Intent intent;
        // Loops until the shadow's queue of started services is empty, so services that a service
        // started here asks for are started in turn.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The class is loaded from the intent's component name, so each queued intent must
            // name its service explicitly.
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Each service gets a fresh controller, created and started with start id 1.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }

    /** Collects the local broadcasts of the given actions. */
    static final class Broadcasts {
        /**
         * Nothing is ever removed, so counts in await are totals since this object was built.
         */
        final List<Intent> received = new ArrayList<>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) filter.addAction(action);
            // A filter only accepts intents whose categories it lists, so intents that carry
            // CATEGORY_DEFAULT still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    received.add(intent);
                }
            }, filter);
        }

        List<Intent> of(String action) {
            List<Intent> found = new ArrayList<>();
            // Exact action match; a new list is built on each call.
            for (Intent intent : received) if (intent.getAction().equals(action)) found.add(intent);
            return found;
        }

        /** Runs the main looper until count broadcasts of action have come, while worker threads do their part. */
        List<Intent> await(String action, int count) throws InterruptedException {
            // Polls for up to 10 seconds of wall time. Each round idles the main looper and then
            // sleeps 5 ms, so worker threads can post their broadcasts between rounds.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
                shadowOf(Looper.getMainLooper()).idle();
                if (of(action).size() >= count) return of(action);
            }
            // fail throws, so the return below only satisfies the method's return type.
            fail("no " + count + " x " + action + " in " + received);
            return null;
        }

        Intent await(String action) throws InterruptedException {
            // Returns the oldest broadcast of that action, which is not the newest if more than
            // one has already arrived.
            return await(action, 1).get(0);
        }
    }

    /** An HTTP server on this machine's loopback address, on a free port. */
    static final class LoopbackServer implements AutoCloseable {
        final HttpServer server;
        final AtomicInteger requests = new AtomicInteger();

        LoopbackServer() throws IOException {
            // Port 0 lets the system choose a free port, and a backlog of 0 takes the system
            // default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.start();
        }

        /** Answers path with code, contentType and body; returns its URL. */
        String serve(String path, int code, String contentType, byte[] body) {
            return serve(path, exchange -> {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // In HttpServer a response length of 0 means a body of arbitrary length, so an
                // empty body is sent with chunked encoding instead of Content-Length 0.
                exchange.sendResponseHeaders(code, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            });
        }

        String serve(String path, HttpHandler handler) {
            server.createContext(path, exchange -> {
                // Every request to any served path is counted before its handler runs, so a
                // handler that throws still counts.
                requests.incrementAndGet();
                handler.handle(exchange);
            });
            // Uses the host and port actually bound, which is how the free port chosen at
            // construction reaches the tests.
            return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
        }

        @Override public void close() {
            // A delay of 0 stops the server without waiting for exchanges still in progress.
            server.stop(0);
        }
    }
}
