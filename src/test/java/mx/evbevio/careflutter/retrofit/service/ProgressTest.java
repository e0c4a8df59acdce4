/*
 * Checks both progress wrappers against a LocalServer. A Retrofit service built with a download
 * listener must report the full reply length as done on its last callback. A ProgressRequestBody
 * posting a 3000-byte file must report its cumulative progress in 1024-byte steps.
 */
package mx.evbevio.careflutter.retrofit.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mx.evbevio.careflutter.retrofit.webservice.PanicoRFService;
import mx.evbevio.careflutter.stubs.LocalServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class ProgressTest {

    @Test
    public void downloadListenerHearsTheBytesReadUntilDone() throws Exception {
        LocalServer server = new LocalServer();
        List<long[]> heard = new ArrayList<>();
        // The listener records each callback as {bytesRead, contentLength, done as 1 or 0}.
        PanicoRFService service = ServiceGenerator.createServiceWithDownloadListener(PanicoRFService.class, server.url(),
                (bytesRead, contentLength, done) -> heard.add(new long[]{bytesRead, contentLength, done ? 1 : 0}));
        assertTrue(service.alertaPost("p", 1, 1, "t", "m", 1.0, 2.0, "u", "d", "i", 1).execute().body().isExito());
        server.stop();
        long[] last = heard.get(heard.size() - 1);
        // The server's reply body is 14 bytes long, so the last callback reads 14 of 14 with done
        // set.
        assertArrayEquals(new long[]{14, 14, 1}, last);
    }

    @Test
    public void uploadCallbackHearsTheProgressOfTheFile() throws Exception {
        LocalServer server = new LocalServer();
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), new byte[3000]);
        List<long[]> heard = new ArrayList<>();
        ProgressRequestBody body = new ProgressRequestBody(file, (uploaded, total) -> heard.add(new long[]{uploaded, total}),
                MediaType.parse("text/plain"));
        new OkHttpClient().newCall(new Request.Builder().url(server.url() + "api/event").post(body).build()).execute().close();
        assertEquals(3000, server.take(LocalServer.EVENT, 0).length());
        server.stop();
        // The upload callbacks are checked only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, heard.size());
        for (int i = 0; i < heard.size(); i++) {
            // 3000 bytes in 1024-byte chunks give 1024, 2048 and then 3000, which makes three
            // callbacks.
            assertArrayEquals(new long[]{Math.min(1024L * (i + 1), 3000), 3000}, heard.get(i));
        }
    }
}
