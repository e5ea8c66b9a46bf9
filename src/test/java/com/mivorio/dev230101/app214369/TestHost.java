package com.mivorio.dev230101.app214369;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the tests: started and bound services, local broadcasts, the main
 * looper, and a local HTTP server.
 */
final class TestHost {
    static final String APP = "com.mivorio.dev230101.app214369.";

    private static Application application;
    private static final Map<Class<?>, Service> running = new HashMap<>();
    // Robolectric lists bindService intents among the started ones
    private static final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private static int startId;

    /** The test's application; a new test starts as a new process would, with no statics set. */
    static Application context() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            running.clear();
            bindIntents.clear();
            clear(LocalBroadcastManager.class, "mInstance");
            clear(AudioCacheService.class, "cacheMaps");
            clear(Audio20767_PlaylistManager.class, "loadedPlaylist");
            clear(AudioService.class, "waiting");
        }
        return application;
    }

    private static void clear(Class<?> cls, String staticField) {
        try {
            Field field = cls.getDeclaredField(staticField);
            field.setAccessible(true);
            if (field.get(null) instanceof Collection) {
                ((Collection<?>) field.get(null)).clear();
            } else {
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The running instance of a service, created on first use as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        context();
        Service service = running.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            running.put(cls, service);
        }
        return (T) service;
    }

    /** Lets a bindService with this intent connect to the running instance of its service. */
    static void bindable(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(context()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service(cls).onBind(intent));
    }

    /**
     * Starts the app from its launcher intent as a phone would, and waits until its playlist is
     * shown and saved.
     */
    static ActivityController<Audio20767> launch() throws Exception {
        bindable(new Intent(APP + "soundboard.action.START", null, context(), SoundboardService.class));
        bindable(new Intent(context(), AudioCacheService.class));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        ActivityController<Audio20767> controller = Robolectric.buildActivity(Audio20767.class, intent).setup();
        await(() -> rows(controller.get()).size() > 0
                && Audio20767_PlaylistManager.readStatus(controller.get()) == PlaylistStatus.SAVED);
        return controller;
    }

    /** The titles that the screen's list shows. */
    static List<String> rows(Audio20767 activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            View row = activity.recyclerView.getChildAt(i);
            rows.add((row.isActivated() ? "> " : "") + ((TextView) row.findViewById(R.id.row_title)).getText());
        }
        return rows;
    }

    /** Hands each started intent to its service's onStartCommand. */
    static void startServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(context()).getNextStartedService()) != null) {
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            service(cls.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Records every local broadcast of the given actions. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> result = new ArrayList<>();
        for (Intent intent : intents) {
            result.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return result;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and started services until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            idle();
            startServices();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** A server on 127.0.0.1 that answers path with the given code, type and body. */
    static HttpServer serve(String path, final int code, final String type, final byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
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
