/*
 * Wraps one shared AsyncHttpClient so callers can send GET and POST requests whose parameters
 * arrive as a JSON object string, and get results back as strings through a delegate, keyed by a
 * request id the caller chooses. Each request method turns the top-level keys of that JSON into
 * RequestParams, adds files for download and upload, and joins the relative path to the base URL.
 * It then installs a response handler that maps the library's callbacks onto the delegate.
 * Failures are reported as JSON text, and errors this class builds itself always carry error_code
 * 0.
 */
package com.calvitix.networkclient.httpclient;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDHttpClient {
    /**
     * One instance serves every request, so any header added through setValueForHttpHeader stays
     * on this client and goes with the requests it sends.
     */
    private AsyncHttpClient client;
    private String baseUrlString;

    /**
     * The anonymous handlers read this field when a callback fires, not when the request starts. A
     * null delegate means the results are dropped without notice.
     */
    private GDHttpClient.GDHttpClientDelegate delegate;
    public GDHttpClientDelegate getDelegate() {
        return delegate;
    }
    public void setDelegate(GDHttpClientDelegate delegate) {
        this.delegate = delegate;
    }


    public GDHttpClient(String baseUrlString) {
        this.baseUrlString = baseUrlString;
        client = new AsyncHttpClient();
    }

    public void setValueForHttpHeader(String httpHeaderField, String httpHeaderValue) {
        client.addHeader(httpHeaderField, httpHeaderValue);
    }


    /**
     * Joins the parts with exactly one slash, so base "host/api" and relative "users" give
     * "host/api/users". A base that already ends in "/" would give "host/api//users".
     */
    private String getAbsoluteUrl(String relativeUrl) {
        return this.baseUrlString + "/" + relativeUrl;
    }

    private void cancelRequest(String requestId) {
    }


    /**
     * A null or empty jsonParams sends no parameters. If the JSON does not parse, the trace is
     * printed and the request still goes out with no parameters. A single key whose value cannot
     * be read is skipped quietly.
     */
    public void get(Context context, final String requestId, String urlString, String jsonParams) {
        RequestParams paramsObject = new RequestParams();
        if (jsonParams != null && jsonParams.length() > 0) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonParams);
                // Only top-level keys are walked. A nested object or array is handed to
                // RequestParams whole, as the value of its key.
                Iterator<String> iter = jsonObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        Object value = jsonObject.get(key);
                        paramsObject.put(key, value);
                    } catch (JSONException e) {}
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        // JsonHttpResponseHandler picks the overload from the parsed body: an object, an array, or
        // raw text when the body is not JSON.
        client.get(context, getAbsoluteUrl(urlString), paramsObject, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A successful response carrying "error_code" is reported as an error
                if (response.has("error_code")) {
                    if (delegate != null) {
                        delegate.httpClientReceiveResponse(GDHttpClient.this, requestId, null, jsonStringFromJSONObject(response));
                    }
                } else {
                    if (delegate != null) {
                        delegate.httpClientReceiveResponse(GDHttpClient.this, requestId, jsonStringFromJSONObject(response), null);
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Array responses are always passed on as success. Only object bodies are checked
                // for "error_code".
                if (delegate != null) {
                    delegate.httpClientReceiveResponse(GDHttpClient.this, requestId, response.toString(), null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (delegate != null) {
                    // The server may send no JSON body on failure. In that case errorResponse is
                    // null and the delegate gets "" as its error model, not null.
                    delegate.httpClientReceiveResponse(GDHttpClient.this, requestId, null, jsonStringFromJSONObject(errorResponse));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                if (delegate != null) {
                    delegate.httpClientReceiveResponse(GDHttpClient.this, requestId, null, errorResponse.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (delegate != null) {
                    // Raw non-JSON failure text is wrapped as {"error_code":0,"message":...}. The
                    // HTTP status code is not passed on.
                    delegate.httpClientReceiveResponse(GDHttpClient.this, requestId, null, errorString(0, responseString));
                }
            }
        });
    }

    /**
     * Same parameter building and callback mapping as get, but sent with client.post, so the
     * parameters travel in the request body rather than the query string.
     */
    public void post(Context context, final String requestId, String urlString, String jsonParams) {
        RequestParams paramsObject = new RequestParams();
        if (jsonParams != null && jsonParams.length() > 0) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonParams);
                Iterator<String> iter = jsonObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        Object value = jsonObject.get(key);
                        paramsObject.put(key, value);
                    } catch (JSONException e) {}
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        client.post(context, getAbsoluteUrl(urlString), paramsObject, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A body holding "error_code" goes to the error slot even though the HTTP status
                // was a success, the same rule as in get.
                if (response.has("error_code")) {
                    if (delegate != null) {
                        delegate.httpClientReceiveResponse(GDHttpClient.this, requestId, null, jsonStringFromJSONObject(response));
                    }
                } else {
                    if (delegate != null) {
                        delegate.httpClientReceiveResponse(GDHttpClient.this, requestId, jsonStringFromJSONObject(response), null);
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if (delegate != null) {
                    delegate.httpClientReceiveResponse(GDHttpClient.this, requestId, response.toString(), null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (delegate != null) {
                    delegate.httpClientReceiveResponse(GDHttpClient.this, requestId, null, jsonStringFromJSONObject(errorResponse));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                if (delegate != null) {
                    delegate.httpClientReceiveResponse(GDHttpClient.this, requestId, null, errorResponse.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (delegate != null) {
                    delegate.httpClientReceiveResponse(GDHttpClient.this, requestId, null, errorString(0, responseString));
                }
            }
        });
    }

    /**
     * Sends a GET built from the JSON parameters plus the given files and delivers the raw bytes
     * through httpClientReceiveData. filesDict must not be null, because it is iterated before the
     * request is sent.
     */
    public void download(Context context, final String requestId, String urlString, String jsonParams, AbstractMap<String, File> filesDict) {
        RequestParams paramsObject = new RequestParams();
        if (jsonParams != null && jsonParams.length() > 0) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonParams);
                Iterator<String> iter = jsonObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        Object value = jsonObject.get(key);
                        paramsObject.put(key, value);
                    } catch (JSONException e) {}
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        for (String key : filesDict.keySet()) {
            File myFile = filesDict.get(key);
            try {
                // A file that cannot be found is left out, and the request still goes ahead
                // without it.
                paramsObject.put(key, myFile);
            } catch (FileNotFoundException e) {}
        }
        client.get(context, getAbsoluteUrl(urlString), paramsObject, new BinaryHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                if (delegate != null) {
                    delegate.httpClientReceiveData(GDHttpClient.this, requestId, binaryData);
                }
            }

            @Override
            public void onFailure (int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                if (delegate != null) {
                    // The failure message comes from the Throwable's localized text. The status
                    // code and any error body bytes are ignored, and the error code is always 0.
                    delegate.httpClientReceiveResponse(GDHttpClient.this, requestId, null, errorString(0, error.getLocalizedMessage()));
                }
            }
        });
    }

    /**
     * Posts the JSON parameters and files as one request and reports upload progress. The success
     * body is handed over as text, not parsed as JSON. filesDict must be non-null, as in download.
     */
    public void upload(Context context, final String requestId, String urlString, String jsonParams, AbstractMap<String, File> filesDict) {
        RequestParams paramsObject = new RequestParams();
        if (jsonParams != null && jsonParams.length() > 0) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonParams);
                Iterator<String> iter = jsonObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        Object value = jsonObject.get(key);
                        paramsObject.put(key, value);
                    } catch (JSONException e) {}
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        for (String key : filesDict.keySet()) {
            File myFile = filesDict.get(key);
            try {
                paramsObject.put(key, myFile);
            } catch (FileNotFoundException e) {}
        }
        client.post(context, getAbsoluteUrl(urlString), paramsObject, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (delegate != null) {
                    try {
                        // A null body becomes "", so on success the response model is never null.
                        // UTF-8 is a charset every Java platform supports, so the catch is not
                        // expected to run.
                        delegate.httpClientReceiveResponse(GDHttpClient.this, requestId, responseBody == null ? "" : new String(responseBody, "UTF-8"), null);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure (int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (delegate != null) {
                    delegate.httpClientReceiveResponse(GDHttpClient.this, requestId, null, errorString(0, error.getLocalizedMessage()));
                }
            }

            @Override
            public void onProgress (long bytesWritten, long totalSize) {
                if (delegate != null) {
                    // Gives a fraction, not a percentage: 512 bytes written of 2048 total gives
                    // 0.25. The cast happens after a double division, so a totalSize of 0 yields a
                    // non-finite float instead of throwing.
                    delegate.httpClientReceiveProgress(GDHttpClient.this, requestId, (float)(bytesWritten*1.0/totalSize));
                }
            }

        });
    }

    private AbstractMap<String,Object> mapFromJSONObject(JSONObject jsonObject) {
        AbstractMap<String,Object> map = new HashMap<>();
        Iterator<String> keyIt = jsonObject.keys();
        while (keyIt.hasNext()) {
            String key = keyIt.next();
            try {
                map.put(key, jsonObject.get(key));
            } catch (JSONException e) {
            }
        }
        return map;
    }

    private String jsonStringFromJSONObject(JSONObject jsonObject) {
        // Turns a null object into "" so that callers always hand a non-null error string to the
        // delegate.
        return jsonObject == null ? "" : jsonObject.toString();
    }

    private AbstractMap<String,Object> errorMap(int code, String message) {
        AbstractMap<String,Object> map = new HashMap<>();
        map.put("error_code", new Long(code));
        map.put("message", message);
        return map;
    }

    /**
     * Builds the error JSON used for failures this class reports itself. For example,
     * errorString(0, "timeout") yields an object with error_code 0 and message "timeout". The key
     * order follows the HashMap and is not fixed.
     */
    private String errorString(int code, String message) {
        AbstractMap<String,Object> map = new HashMap<>();
        map.put("error_code", new Long(code));
        map.put("message", message);
        JSONObject object = new JSONObject(map);
        return object.toString();
    }



    /**
     * For each finished request, httpClientReceiveResponse gets one non-null model and the other
     * null. Error models carry an "error_code" key, unless they are the server's own JSON error
     * body (an object or array). Binary downloads succeed through httpClientReceiveData instead.
     */
    public interface GDHttpClientDelegate {

        /**
         * Called on the library's callback for every request except a successful download. Exactly
         * one of responseModel and errorModel is null.
         */
        public void httpClientReceiveResponse(GDHttpClient client, String requestId, String responseModel, String errorModel);

        /**
         * Only a successful download reaches this method, and binaryData is the body exactly as
         * received.
         */
        public void httpClientReceiveData(GDHttpClient client, String requestId, byte[] binaryData);

        /**
         * Only upload reports progress. The value is bytesWritten divided by totalSize, so it
         * normally runs from 0 to 1 and may be reported many times for one requestId.
         */
        public void httpClientReceiveProgress(GDHttpClient client, String requestId, float uploadProgress);
    }

}
