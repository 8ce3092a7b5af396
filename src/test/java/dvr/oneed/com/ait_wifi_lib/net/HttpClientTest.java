/*
 * Tests HttpClient's request, download and requestWithParam against a com.sun HttpServer on a free
 * loopback port. Every callback appends to the shared events list, and await() runs the
 * Robolectric main looper until "after" shows up. The /slow route uses two latches to hold a
 * request open, so cancelsByTag can cancel it by tag while it is still in flight. tearDown
 * releases that route before stopping the server.
 */
package dvr.oneed.com.ait_wifi_lib.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HttpClient over the okhttputils stand-in, against a small server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Body of the MP4 route. savesAFileWithProgress expects more than one progress report for
     * these 300 000 bytes and compares the saved file byte for byte.
     */
    private final byte[] clip = new byte[300_000];
    /**
     * Counted down once the /slow handler has been entered; release is the latch that lets that
     * handler answer, waiting at most 10 s.
     */
    private final CountDownLatch arrived = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The sequence of callback events; each test compares it with the sequence it expects.
     */
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(clip, (byte) 7);
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/status", ex -> reply(ex, "Camera.Record.Remaining=42".getBytes()));
        server.createContext("/SD/Normal/F/FILE240131-083005.MP4", ex -> reply(ex, clip));
        server.createContext("/slow", ex -> {
            arrived.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            reply(ex, "late".getBytes());
        });
        // A pool runs each exchange on its own thread, so a /slow handler blocked on release does
        // not hold up other routes.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The real port is only known once the server is bound, so it is read back from the
        // server's address.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releasing first lets a /slow handler that is still waiting answer at once instead of
        // sitting out its 10 s; stop(0) then closes without a grace delay.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void deliversTheBodyBetweenBeforeAndAfter() throws Exception {
        HttpClient.request(new URL(base + "/status"), new Recorder());
        await();
        // onBefore comes first, then the body as a string, then onAfter.
        assertEquals(Arrays.asList("before", "Camera.Record.Remaining=42", "after"), events);
    }

    @Test
    public void savesAFileWithProgress() throws Exception {
        final List<Float> progress = new ArrayList<>();
        // The local name differs from the last segment of the URL, so the test checks that the
        // name given to FileCallBack is the one used on disk.
        String dir = tmp.getRoot().getPath() + "/Normal";
        HttpClient.download(new URL(base + "/SD/Normal/F/FILE240131-083005.MP4"),
                new FileCallBack(dir, "FILE12345240131-083005.MP4") {
                    @Override
                    public void inProgress(float p, long total) {
                        // The total must match the Content-Length that reply sends, which is the
                        // full body length.
                        assertEquals(clip.length, total);
                        progress.add(p);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        events.add("error");
                    }

                    @Override
                    public void onResponse(File file) {
                        events.add(file.getPath());
                    }

                    @Override
                    public void onAfter() {
                        events.add("after");
                    }
                });
        await();
        File saved = new File(dir, "FILE12345240131-083005.MP4");
        // No "before" appears because this callback does not override onBefore.
        assertEquals(Arrays.asList(saved.getPath(), "after"), events);
        assertArrayEquals(clip, Files.readAllBytes(saved.toPath()));
        assertTrue(progress.size() > 1);
        // The last progress value must be exactly 1, since the delta is 0.
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
    }

    @Test
    public void reportsAnErrorForADeadAddress() throws Exception {
        int port;
        // Binding and then closing a socket yields a port that nothing listens on, so the request
        // fails and takes the onError path.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        HttpClient.request(new URL("http://127.0.0.1:" + port + "/status"), new Recorder());
        await();
        assertEquals(Arrays.asList("before", "error", "after"), events);
    }

    @Test
    public void cancelsByTag() throws Exception {
        HttpClient.requestWithParam(new URL(base + "/slow"), "del_tag", new Recorder());
        // Waiting until the handler is entered makes sure the cancel hits a request that is in
        // flight, not one that is still queued.
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        OkHttpUtils.getInstance().cancelTag("del_tag");
        await();
        assertEquals(Arrays.asList("before", "error", "after"), events);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, byte[] body) throws java.io.IOException {
        // A positive length fixes the Content-Length header and sends the body unchunked; every
        // body here is non-empty.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the main looper until onAfter came, at most 10 s. */
    private void await() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // When 10 s run out the loop simply ends without throwing, and the assertion that follows
        // reports the failure.
        while (!events.contains("after") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Records each StringCallback event as a string in events; the order of entries is what the
     * tests assert.
     */
    private class Recorder extends StringCallback {
        @Override
        public void onBefore(Request request) {
            events.add("before");
        }

        @Override
        public void onError(Call call, Exception e) {
            events.add("error");
        }

        @Override
        public void onResponse(String response) {
            events.add(response);
        }

        @Override
        public void onAfter() {
            // Checks that onAfter is delivered on the main looper, which await() drives.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            events.add("after");
        }
    }
}
