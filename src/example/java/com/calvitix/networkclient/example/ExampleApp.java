/*
 * Drives one GDHttpClient through a GET, a POST, a multipart upload and a download against a local
 * server, with this object as the delegate that prints every callback. Requests go out one at a
 * time. After each one, waitFor idles the Robolectric main looper until the shared answers counter
 * reaches the number of requests made so far. The download asks for the same file name that the
 * upload just sent, so the steps must run in this order.
 */
package com.calvitix.networkclient.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calvitix.networkclient.httpclient.GDHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library, run in Robolectric (the Android host here) against the
 * server at http://localhost:8080: `java stubs/RestServer.java`. It prints every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp implements GDHttpClient.GDHttpClientDelegate {
    /**
     * Count of response and data callbacks heard so far; waitFor compares it with the number of
     * requests made.
     */
    private int answers;

    public void httpClientReceiveResponse(GDHttpClient client, String requestId, String responseModel, String errorModel) {
        System.out.println(requestId + ": response " + responseModel + ", error " + errorModel);
        answers++;
    }

    public void httpClientReceiveData(GDHttpClient client, String requestId, byte[] binaryData) {
        System.out.println(requestId + ": " + binaryData.length + " bytes: " + new String(binaryData));
        answers++;
    }

    /**
     * Progress callbacks do not touch answers, so an upload is counted once, when its final
     * response or data arrives.
     */
    public void httpClientReceiveProgress(GDHttpClient client, String requestId, float uploadProgress) {
        System.out.println(requestId + ": progress " + uploadProgress);
    }

    /**
     * Makes at most 1000 rounds of idling plus a 10 ms sleep, roughly ten seconds, and then
     * returns without failing even if count was never reached.
     */
    private void waitFor(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && answers < count; i++) {
            // Runs whatever is queued on the Robolectric main looper, so callbacks posted there
            // can reach this delegate.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GDHttpClient client = new GDHttpClient("http://localhost:8080");
        client.setDelegate(this);
        client.setValueForHttpHeader("X-Session", "example");
        client.get(context, "get", "echo", "{\"user\":\"ada\",\"page\":2}");
        // The target is cumulative: after the n-th request it waits for n answers, so 2 after the
        // post and 4 after the download.
        waitFor(1);
        client.post(context, "post", "echo", "{\"note\":\"hello\"}");
        waitFor(2);
        // A real file with known text in the temp folder gives the upload one file part and gives
        // the later download a name to fetch.
        File file = new File(System.getProperty("java.io.tmpdir"), "example-note.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("a small file from the example".getBytes("UTF-8"));
        }
        HashMap<String, File> files = new HashMap<>();
        files.put("note", file);
        client.upload(context, "upload", "files", "{\"title\":\"note\"}", files);
        waitFor(3);
        // Null parameters and an empty file map. The answer counts as the fourth whether it comes
        // back as bytes or as an error response.
        client.download(context, "download", "files/" + file.getName(), null, new HashMap<String, File>());
        waitFor(4);
    }
}
