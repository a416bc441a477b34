package songs.world.nagarjuna.songs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts AudioCacheService and the services it starts as Android would, against an HTTP server on
 * 127.0.0.1, and records the AudioCache broadcasts.
 */
abstract class AudioCacheTestBase {
    static final String PREFIX = "songs.world.nagarjuna.songs.";
    static final byte[] AUDIO = new byte[20000];

    final Application app = RuntimeEnvironment.getApplication();
    List<Intent> broadcasts;
    private HttpServer server;
    private int startId;

    @Before
    public void startServerAndRecorder() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < AUDIO.length; ++i)
            AUDIO[i] = (byte)i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a1.mp3", 200, "audio/mpeg", AUDIO);
        serve("/b2.mp3", 200, "audio/mpeg", AUDIO);
        serve("/missing.mp3", 404, "text/plain", new byte[1]);
        serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        server.start();
        String[] actions = {"STATUS_CHANGE", "ERROR", "DELETED", "LOADED", "SAVED", "CANCELLED",
                "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"};
        for (int i = 0; i < actions.length; ++i)
            actions[i] = PREFIX + "AudioCache.broadcast." + actions[i];
        broadcasts = recordLocalBroadcasts(actions);
    }

    /**
     * A fresh LocalBroadcastManager, as the support library keeps one a process and a test is a
     * new process, and the list of what it delivers of the given actions.
     */
    static List<Intent> recordLocalBroadcasts(String... actions) {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, int code, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    ServiceController<AudioCacheService> startCache() {
        return Robolectric.buildService(AudioCacheService.class, new Intent(PREFIX + "AudioCache.action.START"))
                .create().startCommand(0, ++startId);
    }

    void send(ServiceController<AudioCacheService> cache, String action, String extra, String value) {
        cache.withIntent(new Intent(PREFIX + "AudioCache.action." + action)
                .putExtra(PREFIX + "extra." + extra, value)).startCommand(0, ++startId);
    }

    /** Starts the next recorded start of cls as the system would, skipping starts of other services. */
    <T extends Service> T runNext(Class<T> cls) {
        Intent next;
        do {
            next = shadowOf(app).getNextStartedService();
            assertNotNull("no start of " + cls.getSimpleName(), next);
        } while (!cls.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildService(cls, next).create().startCommand(0, 1).get();
    }

    /** Idles the main looper until condition holds, while background work runs. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Waits for, and takes, the first of broadcasts with the given action. */
    static Intent take(List<Intent> broadcasts, String action) throws InterruptedException {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(action)) {
                    broadcasts.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for, and takes, the first recorded AudioCache broadcast NAME. */
    Intent await(String name) throws InterruptedException {
        return take(broadcasts, PREFIX + "AudioCache.broadcast." + name);
    }

    /** Downloads path into the cache of the service and returns where it landed. */
    String download(ServiceController<AudioCacheService> cache, String path) throws InterruptedException {
        send(cache, "DOWNLOAD", "FROM_URI", url(path));
        runNext(FileDownloader.class);
        return await("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
    }

    /** LOAD_CACHE for fileName, with the loader run, and the broadcast that ends it. */
    Intent open(ServiceController<AudioCacheService> cache, String fileName, String ending) throws InterruptedException {
        send(cache, "LOAD_CACHE", "FILENAME", fileName);
        runNext(AudioCacheLoader.class);
        return await(ending);
    }
}
