package com.welreno.androidutils.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadAndSaveServiceTest {

    private final byte[] body = new byte[4000];
    /** The server sends the first quarter, then waits here for the rest. */
    private final Semaphore rest = new Semaphore(0);
    private final Semaphore requests = new Semaphore(0);
    private HttpServer server;
    private Activity activity;
    private String url;
    private File file;
    private ServiceController<DownloadAndSaveService> service;
    private int startId;

    @Before
    public void setUp() throws IOException {
        new Random(7).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/scene.bin", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.release();
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body, 0, 1000);
                out.flush();
                try {
                    rest.tryAcquire(5, TimeUnit.SECONDS);
                    out.write(body, 1000, body.length - 1000);
                    out.close();
                } catch (InterruptedException | IOException e) {
                    exchange.close();
                }
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/scene.bin";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        file = new File(activity.getFilesDir(), "scene.bin");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Calls execute and hands its intent to the service as the system would. */
    private void execute(String urlStr) {
        DownloadAndSaveService.execute(activity, urlStr, file.getPath());
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
            service = Robolectric.buildService(DownloadAndSaveService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Lets the 500 ms broadcasts go out until the receiver holds the given map. */
    private void tickUntil(Float percent, boolean stopped) throws InterruptedException {
        String json = new Gson().toJson(percent == null
                ? Collections.emptyMap() : Collections.singletonMap(file.getPath(), percent));
        for (int tick = 0; tick < 250; tick++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            if (json.equals(DownloadReceiver.getCurrentDownloadsJson())
                    && shadowOf(service.get()).isStoppedBySelf() == stopped) {
                return;
            }
            Thread.sleep(20);
        }
        fail("receiver holds " + DownloadReceiver.getCurrentDownloadsJson() + ", not " + json);
    }

    @Test
    public void downloadReportsProgressCancelsSavesAndCleansUp() throws Exception {
        // The row is set before the request goes out; ticking with no row would stop the service.
        // A second request for the path, and a clean-up before the end, are refused.
        execute(url);
        execute(url);
        assertTrue(requests.tryAcquire(5, TimeUnit.SECONDS));
        tickUntil(25f, false);
        execute("!");

        // An empty url cancels: the partial file goes once the next bytes arrive
        execute("");
        rest.release();
        tickUntil(null, true);
        assertFalse(file.exists());

        rest.release();
        execute(url);
        assertTrue(requests.tryAcquire(5, TimeUnit.SECONDS));
        tickUntil(100f, true);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        // "!" clears the finished row; the file stays
        execute("!");
        tickUntil(null, true);
        assertTrue(file.exists());

        // A url that the server lacks is retried until the download is cancelled
        file.delete();
        execute(url.replace("scene.bin", "missing"));
        execute("");
        tickUntil(null, true);
        assertEquals(0, requests.availablePermits());
    }
}
