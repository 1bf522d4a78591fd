/*
 * Performs one HTTP request over HttpURLConnection and turns a 200 reply into a BaseResponse. The
 * Builder collects method, URL or endpoint, body, files, timeout and response class, then hands
 * them to the constructor. execute runs performRequest and throws on error, while executeAsync
 * makes the same call on the calling thread and reports through Callback instead. performRequest
 * adds the Authorization header and, for POST, writes the body and the first file. It rejects
 * non-200 codes and either maps the JSON reply onto responseClass or, for ErrorResponse, builds
 * the response from the status line.
 */
package com.belvaren.logs.upload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvavik.utils.WebServiceHttpResponseException;
import com.belvaren.log.AppLogger;
import com.belvaren.webservice.ThoriumClient;
import com.belvaren.api.response.BaseResponse;
import com.belvaren.api.response.ErrorResponse;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class WebServiceRequest {
    private static final String TAG       = "WebServiceRequest";
    public static final String  METHOD_POST = "POST";
    public static final String  METHOD_GET  = "GET";
    public static final int     DEFAULT_TIMEOUT_MS = 8000;

    private static final String CONTENT_TYPE_JSON   = "application/json;charset=utf-8";
    private static final String CONTENT_TYPE_BINARY = "application/octet-stream";
    private static final String HEADER_CONTENT_TYPE = "Content-type";

    private URL url;
    private String body;
    private String method;
    private int timeoutMs;
    /**
     * Only the first file is written, and any non-null list switches the Content-type to binary.
     */
    private List<File> files;
    /**
     * ErrorResponse selects a status-only result; any other class is filled from the JSON reply by
     * Gson. It must be non-null by the time a 200 reply is handled.
     */
    private Class<? extends BaseResponse> responseClass;

    public WebServiceRequest(String method, URL url, String body, List<File> files, Class<? extends BaseResponse> responseClass, int timeout) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.files = files;
        this.responseClass = responseClass;
        this.timeoutMs = timeout;
    }

    @NonNull
    private BaseResponse performRequest() throws IOException, WebServiceHttpResponseException {
        JsonReader jsonReader = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);

            // Only POST enables output; other methods send no body even if one is set.
            final boolean isPost = method.equals(METHOD_POST);
            conn.setDoOutput(isPost);

            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);

            // Credentials are fetched from ThoriumClient anew for every request.
            final String authToken = ThoriumClient.encodeCredentials();
            conn.addRequestProperty("Authorization", authToken);
            // Files present means a binary content type, even when a JSON body is written ahead of
            // them.
            conn.addRequestProperty(HEADER_CONTENT_TYPE, files == null ? CONTENT_TYPE_JSON : CONTENT_TYPE_BINARY);
            if( method.equals(METHOD_POST) ) {
                if (body != null)
                    writeBody(conn, body);

                if (files != null)
                    writeFile(conn, files.get(0));

            }

            AppLogger.debug(TAG, "Server Response: " + conn.getResponseCode() + " " + conn.getResponseMessage());
            BaseResponse baseResponse;
            // Any status other than 200, including other 2xx codes such as 201, raises
            // WebServiceHttpResponseException with the code and message, after the request body is
            // logged.
            if( conn.getResponseCode() != HttpURLConnection.HTTP_OK ) {
                AppLogger.info(TAG, "Request body: " + (body == null ? "null" : body));
                throw new WebServiceHttpResponseException(conn.getResponseCode(), conn.getResponseMessage());
            }

            InputStream inputStream = conn.getInputStream();
            jsonReader = new JsonReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));

            // Parsing and re-serialising makes a non-JSON reply fail here, before it is logged or
            // mapped.
            final String jsonResponse = new JsonParser().parse(jsonReader).toString();
            AppLogger.debug(TAG, "JSON Response: " + jsonResponse);

            // For ErrorResponse the JSON is only logged; the result holds the HTTP code and
            // message, which UploadCallback compares with 200.
            if( responseClass.equals(ErrorResponse.class) )
                baseResponse = new ErrorResponse(conn.getResponseCode(), conn.getResponseMessage());
            else
                baseResponse = new Gson().fromJson(jsonResponse, responseClass);

            return baseResponse;
        } finally {
            // The disconnect and reader close run on success and on every exception path.
            if (conn != null) {
                conn.disconnect();
            }
            if (jsonReader != null)
                jsonReader.close();
        }
    }

    /**
     * The request runs on the calling thread, and the callback is invoked before this method
     * returns.
     */
    public void executeAsync(Callback callback)  {
        try {
            BaseResponse response = performRequest();
            if( callback != null )
                callback.onSuccess(response);
        } catch(Exception e) {
            // Every exception, including runtime parse or cast failures, goes to onFailure; with a
            // null callback, errors are dropped.
            if(callback != null)
                callback.onFailure(e);
        }
    }

    public String getBody() {
        return body;
    }

    @NonNull
    public BaseResponse execute() throws IOException, WebServiceHttpResponseException {
        AppLogger.debug(TAG, "Executing WS request...");
        AppLogger.debug(TAG, "Body: " + this.body);

        return performRequest();
    }

    private void writeBody(@NonNull HttpURLConnection conn, @NonNull String body) throws IOException {
        // The body is sent as UTF-8 bytes. The stream is closed when no file follows and only
        // flushed when writeFile will append to it.
        byte[] postData = body.getBytes("UTF-8");
        OutputStream stream = conn.getOutputStream();
        stream.write(postData);
        if (files == null)
            stream.close();
        else
            stream.flush();
    }

    private void writeFile(@NonNull HttpURLConnection conn, @NonNull File file) throws IOException {
        final DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The file is copied in 4 KB chunks, e.g. a 10000-byte file takes writes of 4096, 4096
            // and 1808 bytes.
            byte[] b = new byte[4096];
            int length;
            while ((length = in.read(b)) != -1) {
                dos.write(b, 0, length);
            }
        } finally {
            if (in != null)
                in.close();
        }

        in.close();
        dos.flush();
        dos.close();
    }

    public static final class Builder {
        private String method;
        private URL url;
        private String body;
        private Class<? extends BaseResponse> responseClass;
        private List<File> files;
        /**
         * Stays 0 unless setTimeout is called, and HttpURLConnection treats 0 as waiting
         * indefinitely.
         */
        private int timeoutMs;

        public WebServiceRequest.Builder setUrl(URL url) {
            if( url == null )
                throw new IllegalArgumentException("Url null");

            this.url = url;
            return this;
        }

        /**
         * Also sets ErrorResponse as the response class, so the result carries only the HTTP
         * status and message.
         */
        public WebServiceRequest.Builder setBodyForHttpResponse(@NonNull String body) {
            this.body = body;
            this.responseClass = ErrorResponse.class;
            return this;
        }

        public WebServiceRequest.Builder setMethod(String method) {
            if( method == null )
                throw new IllegalArgumentException("method null");

            this.method = method;
            return this;
        }

        /**
         * Overwrites any URL from setUrl, so whichever of the two calls comes last wins.
         */
        public WebServiceRequest.Builder setEndpoint(String endpoint) throws MalformedURLException {
            if( endpoint == null )
                throw new IllegalArgumentException("Endpoint null");

            this.url = ThoriumClient.buildUrl(endpoint);
            return this;
        }

        public WebServiceRequest.Builder setTimeout(int timeoutMs) {
            // Zero passes this check.
            if( timeoutMs < 0 )
                throw new IllegalArgumentException("Incorrect timeout value");

            this.timeoutMs = timeoutMs;
            return this;
        }

        @Nullable
        public BaseResponse execute() throws IOException, WebServiceHttpResponseException {
            // Builds and runs synchronously; build throws IllegalStateException when no URL was
            // set.
            return build().execute();
        }

        public WebServiceRequest.Builder setBody(String body) {
            if( body == null )
                throw new IllegalArgumentException("Body null");

            this.body = body;
            return this;
        }

        /**
         * Goes through setBodyForHttpResponse, so a JSON body also sets ErrorResponse as the
         * response class unless a later setResponseClass replaces it.
         */
        public WebServiceRequest.Builder setJsonBody(@NonNull JsonObject json) {
            return setBodyForHttpResponse(json.toString());
        }

        public WebServiceRequest.Builder setResponseClass(@NonNull Class<? extends BaseResponse> responseClass) {
            this.responseClass = responseClass;
            return this;
        }

        /**
         * Files accumulate across calls, but performRequest sends only the first.
         */
        public WebServiceRequest.Builder addFile(@NonNull File file) {
            if(this.files == null)
                files = new ArrayList<>();

            files.add(file);
            return this;
        }

        public WebServiceRequest build() {
            // Only the URL is checked here; method and response class are not.
            if( url == null )
                throw new IllegalStateException("Base URL required");

            return new WebServiceRequest(method, url, body, files, responseClass, timeoutMs);
        }

        public void executeAsync(Callback callback)  {
            build().executeAsync(callback);
        }
    }

    /**
     * With SOURCE retention the annotation is not available through reflection at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceOnly {}

    /**
     * Implemented by UploadCallback. executeAsync calls onSuccess or onFailure, and if onSuccess
     * itself throws, onFailure runs as well.
     */
    public interface Callback {
        void onSuccess(BaseResponse response);
        void onFailure(Throwable t);
    }
}
