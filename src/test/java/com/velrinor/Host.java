/*
 * Stands in for the Android host side in Robolectric tests. Services named by intents are built
 * and created on first use and cached by class name, so every later start of that class reaches
 * the same instance through onStartCommand with a rising start id. The constructor resets
 * LocalBroadcastManager, builds AudioCacheService and registers its binder for bindService. Tests
 * call listen before the broadcasts they expect, then await, which drains started services and
 * idles the main looper until a condition holds or 20 seconds pass. serve and server lazily start
 * one loopback HTTP server on a free port, which stop shuts down.
 */
package com.velrinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out: builds each started service once and runs its
 * onStartCommand, hands AudioCacheService's binder to bindService, and lets the main looper run.
 * It also records local broadcasts and serves files over HTTP on 127.0.0.1.
 */
final class Host
{
    /**
     * Services are started and broadcasts registered on this application.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    /**
     * Every intent the listen receivers get, in arrival order; last scans it from the end, and
     * tests clear it so an older broadcast can't satisfy a new wait.
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * One controller per service class name, so repeated starts of a class reuse one created
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counter behind the start ids given to onStartCommand; the first start gets 1.
     */
    private int startId;
    /**
     * Null until server is first called.
     */
    private HttpServer server;

    Host()
    {
        // LocalBroadcastManager keeps one instance a process; each test has an application of its own.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Built before binding, so the binder handed to bindService comes from the same instance
        // that await later feeds start intents with actions.
        cacheService = (AudioCacheService) service(AudioCacheService.class.getName());
        // onBind is called with a null intent; its binder is what bindService gets for this
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    Service service(String className)
    {
        // Builds and creates the service on first use, so the result is the one cached instance.
        return controller(className).get();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className)
    {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null)
        {
            try
            {
                // create runs onCreate once, when the controller is first built; later starts only
                // call onStartCommand on it.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            }
            catch (ClassNotFoundException e)
            {
                // An intent naming a class that can't be found fails the test.
                throw new AssertionError(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /**
     * Records the local broadcasts of these actions.
     */
    void listen(String... actions)
    {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Intents carrying the default category match only if the filter lists it; intents with no
        // categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the instance for app, which the constructor has reset for this test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Most recent recorded intent with this action, or null if none was recorded.
     */
    Intent last(String action)
    {
        for (int i = received.size() - 1; i >= 0; i--)
            if (action.equals(received.get(i).getAction()))
                return received.get(i);
        return null;
    }

    /**
     * Starts the services that were started and runs the main looper until the condition holds.
     */
    void await(BooleanSupplier condition)
    {
        // The 20-second deadline is checked only after the condition fails, so a condition that
        // holds on the last pass still returns.
        final long end = System.currentTimeMillis() + 20000;
        while (true)
        {
            Intent intent;
            // Drains the queue before each idle; services started by code run during the idle are
            // picked up on the next pass.
            while ((intent = shadowOf(app).getNextStartedService()) != null)
            {
                // Robolectric lists bindService's intent, which has no action, with the started ones.
                if ((intent.getAction() != null) || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
                    controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
            // Runs work posted to the main thread, which is where local broadcasts reach the
            // listen receivers.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try
            {
                // A short pause lets other threads, such as the HTTP handlers, progress between
                // polls.
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    void awaitBroadcast(String action)
    {
        // Returns as soon as any broadcast with this action has been recorded, so tests clear
        // received to wait for a new one.
        await(() -> last(action) != null);
    }

    /**
     * The URL of a path served with this status, type and body.
     */
    String serve(String path, int status, String contentType, byte[] body) throws IOException
    {
        // Each path gets its own handler; HttpServer throws if the same path is registered twice
        // on one server.
        server().createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // HEAD gets headers only: a response length of -1 tells HttpServer no body follows, so
            // Content-Length is set by hand.
            final boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (head)
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, head ? -1 : body.length);
            // Closing the body stream ends the exchange, for HEAD as well.
            try (OutputStream out = exchange.getResponseBody())
            {
                if (!head)
                    out.write(body);
            }
        });
        return url(path);
    }

    String url(String path)
    {
        // Needs server to have been started; the port is the one the system picked.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    HttpServer server() throws IOException
    {
        if (server == null)
        {
            // Port 0 lets the system pick a free port on loopback; backlog 0 takes the system
            // default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Handlers run on pooled threads, so requests are answered while the test thread
            // sleeps in await.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        return server;
    }

    void stop()
    {
        // stop(0) closes at once without waiting for open exchanges.
        if (server != null)
            server.stop(0);
    }
}
