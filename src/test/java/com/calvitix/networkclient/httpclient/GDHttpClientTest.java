package com.calvitix.networkclient.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GDHttpClientTest {
    private final MockWebServer server = new MockWebServer();
    private final Recorder recorder = new Recorder();
    private final Context context = RuntimeEnvironment.getApplication();
    private GDHttpClient client;

    /** The app's delegate: keeps what it hears. */
    static class Recorder implements GDHttpClient.GDHttpClientDelegate {
        final List<String[]> answers = new ArrayList<>();
        final List<Float> progress = new ArrayList<>();
        byte[] data;

        public void httpClientReceiveResponse(GDHttpClient client, String requestId, String responseModel, String errorModel) {
            answers.add(new String[] {requestId, responseModel, errorModel});
        }

        public void httpClientReceiveData(GDHttpClient client, String requestId, byte[] binaryData) {
            answers.add(new String[] {requestId, null, null});
            data = binaryData;
        }

        public void httpClientReceiveProgress(GDHttpClient client, String requestId, float uploadProgress) {
            progress.add(uploadProgress);
        }
    }

    @Before
    public void setUp() throws Exception {
        server.start(0);
        client = new GDHttpClient(server.url("/api").toString().replaceAll("/$", ""));
        client.setDelegate(recorder);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void answer(int code, String type, String body) {
        server.enqueue(new MockResponse().setResponseCode(code).setHeader("Content-Type", type).setBody(body));
    }

    /** Idles the main looper until the delegate has heard count answers, for at most ten seconds. */
    private String[] await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (recorder.answers.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, recorder.answers.size());
        return recorder.answers.get(count - 1);
    }

    private RecordedRequest taken() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    @Test
    public void getSendsParamsInQueryAndReportsObject() throws Exception {
        answer(200, "application/json", "{\"name\":\"ada\"}");
        client.get(context, "r1", "users", "{\"id\":7,\"q\":\"x y\"}");
        String[] heard = await(1);
        RecordedRequest request = taken();
        assertEquals("GET", request.getMethod());
        assertEquals("/api/users", request.getRequestUrl().encodedPath());
        assertEquals("7", request.getRequestUrl().queryParameter("id"));
        assertEquals("x y", request.getRequestUrl().queryParameter("q"));
        assertEquals("r1", heard[0]);
        assertEquals("ada", json(heard[1]).getString("name"));
        assertNull(heard[2]);
    }

    @Test
    public void getReportsErrorsAndKeepsGoingOnBadParams() throws Exception {
        answer(200, "application/json", "{\"error_code\":5,\"message\":\"no\"}");
        answer(404, "application/json", "{\"error_code\":9}");
        answer(500, "text/plain", "broken");
        answer(200, "application/json", "[1,2]");
        answer(400, "application/json", "[\"bad\"]");
        answer(200, "application/json", "{}");
        client.get(context, "e1", "a", "");
        String[] heard = await(1);
        assertNull(heard[1]);
        assertEquals(5, json(heard[2]).getInt("error_code"));
        client.get(context, "e2", "b", null);
        assertEquals(9, json(await(2)[2]).getInt("error_code"));
        client.get(context, "e3", "c", null);
        heard = await(3);
        assertEquals(0, json(heard[2]).getInt("error_code"));
        assertEquals("broken", json(heard[2]).getString("message"));
        client.get(context, "array", "d", null);
        assertEquals("[1,2]", await(4)[1]);
        client.get(context, "e4", "d", null);
        assertEquals("[\"bad\"]", await(5)[2]);
        client.get(context, "e5", "e", "{not json");
        assertEquals("e5", await(6)[0]);
    }

    @Test
    public void postSendsFormBodyAndReportsAnswer() throws Exception {
        answer(200, "application/json", "{\"ok\":true}");
        answer(200, "application/json", "[1]");
        answer(422, "application/json", "[\"pin\"]");
        client.post(context, "p1", "login", "{\"user\":\"ada\",\"pin\":42}");
        String[] heard = await(1);
        RecordedRequest request = taken();
        assertEquals("POST", request.getMethod());
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("user=ada") && body.contains("pin=42"));
        assertEquals("p1", heard[0]);
        assertTrue(json(heard[1]).getBoolean("ok"));
        client.post(context, "p2", "list", null);
        assertEquals("[1]", await(2)[1]);
        client.post(context, "p3", "list", null);
        assertEquals("[\"pin\"]", await(3)[2]);
    }

    @Test
    public void downloadDeliversBytesOrError() throws Exception {
        answer(200, "application/octet-stream", "raw\u0001bytes");
        answer(404, "application/octet-stream", "");
        client.download(context, "d1", "files/a.bin", null, new HashMap<String, File>());
        assertEquals("d1", await(1)[0]);
        assertEquals("raw\u0001bytes", new String(recorder.data, "UTF-8"));
        client.download(context, "d2", "files/missing", null, new HashMap<String, File>());
        String[] heard = await(2);
        assertNull(heard[1]);
        assertEquals(0, json(heard[2]).getInt("error_code"));
    }

    @Test
    public void uploadSendsMultipartWithProgress() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("file content".getBytes("UTF-8"));
        }
        HashMap<String, File> files = new HashMap<>();
        files.put("doc", file);
        files.put("gone", new File(file.getParentFile(), "no-such-file.txt"));
        answer(200, "text/plain", "{\"error_code\":1}");
        client.upload(context, "u1", "files", "{\"title\":\"report\"}", files);
        String[] heard = await(1);
        String body = taken().getBody().readUtf8();
        assertTrue(body, body.contains("name=\"title\"") && body.contains("report"));
        assertTrue(body, body.contains("name=\"doc\"") && body.contains("file content"));
        assertFalse(body, body.contains("gone"));
        assertTrue(recorder.progress.toString(), recorder.progress.contains(1.0f));
        assertEquals("{\"error_code\":1}", heard[1]);
        assertNull(heard[2]);
        server.enqueue(new MockResponse().setResponseCode(204));
        client.upload(context, "u2", "files", null, files);
        assertEquals("", await(2)[1]);
    }

    @Test
    public void headerGoesWithEveryLaterRequest() throws Exception {
        answer(200, "application/json", "{}");
        answer(200, "application/json", "{}");
        client.setValueForHttpHeader("X-Token", "abc");
        client.get(context, "h1", "a", null);
        client.post(context, "h2", "b", null);
        await(2);
        assertEquals("abc", taken().getHeader("X-Token"));
        assertEquals("abc", taken().getHeader("X-Token"));
    }

    @Test
    public void noDelegateHearsNothing() throws Exception {
        answer(200, "application/json", "{\"a\":1}");
        client.setDelegate(null);
        client.get(context, "n1", "a", null);
        taken();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(recorder.answers.isEmpty());
    }
}
