/*
 * Static helpers that talk to the Thorium web service over HTTP. The base URL and Basic-auth
 * credentials are read from the tcpip config properties through FormConfig. Most senders build a
 * JSONObject and hand it to postJson, which turns the outcome into a boolean and logs HTTP or IO
 * failures instead of throwing them. File uploads go through postToPath or postToUrl into
 * executeRequest, and report only whether the network was available. fetchAppVersion and syncArgos
 * return the parsed response and let exceptions reach the caller, while sendLogs posts
 * asynchronously and reports through a callback.
 */
package com.belvaren.webservice;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvavik.utils.NetworkUtils;
import com.obvavik.utils.WebServiceHttpResponseException;
import com.belvaren.contact.model.WeatherLocation;
import com.belvaren.argos.model.ArgosRecordBase;
import com.belvaren.log.AppLogger;
import com.belvaren.logs.upload.WebServiceRequest;
import com.belvaren.logs.upload.model.LogEntry;
import com.belvaren.logs.upload.model.UploadPayload;
import com.belvaren.util.FormConfig;
import com.belvaren.api.response.AdminResponse;
import com.belvaren.api.response.AppInfoResponse;
import com.belvaren.api.response.BaseResponse;
import com.belvaren.api.response.ContentResponse;
import com.belvaren.api.response.ErrorResponse;
import com.belvaren.api.response.ResponseMeta;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

/**
 * Client for the Thorium web service.
 */
public class ThoriumClient {

    /**
     * These strings are sent verbatim as JSON keys, so renaming one changes the request format.
     */
    private static final String AREA_KEY = "Area";
    private static final String FORECAST_TYPE_KEY = "ForcastType";
    private static final String LAT_KEY = "Lat";
    private static final String LON_KEY = "Lon";
    private static final String SUB_AREA_KEY = "SubArea";
    private static final String ZONE_KEY = "Zone";
    private static final String ZONE_CODE_KEY = "ZoneCode";
    private static final String APID_KEY = "Apid";
    private static final String CONTENT_KEY = "Content";
    private static final String DATE_KEY = "Date";
    private static final String FORM_NAME_KEY = "FormName";
    private static final String FORM_TYPE_KEY = "FormType";
    private static final String COMMAND_TYPE_KEY = "CommandType";
    private static final String FILE_NAME_KEY = "FileName";
    private static final String RESPONSE_DATA_KEY = "ResponseData";
    private static final String LOWER_TID_KEY = "tid";
    private static final String LOWER_CONTENT_KEY = "content";

    /**
     * Property names in the tcpip config. buildCredentials does not use their values as they are
     * stored; it reshapes them first.
     */
    private static final String USER_PROPERTY = "user";
    private static final String PASSWORD_PROPERTY = "pwd";

    private static final String LOG_TAG = "ThoriumClient";
    /**
     * Timeout of 8,000, passed to setTimeout by both upload methods; syncArgos takes its timeout
     * from the caller instead.
     */
    private static final int TIMEOUT_MS = 8_000;

    private static final String CONTENT_TYPE_HEADER = "Content-type";
    private static final String JSON_CONTENT_TYPE = "application/json;charset=utf-8";
    private static final String BINARY_CONTENT_TYPE = "application/octet-stream";

    private static final String METHOD_POST = "POST";
    private static final String METHOD_GET = "GET";

    /**
     * Endpoint paths relative to the server URL. Some end in a slash and some do not, and buildUrl
     * appends them exactly as given.
     */
    private static final String WEATHER_PATH = "weather/request/";
    private static final String FORM_UPLOAD_PATH = "form/upload/";
    private static final String ADMIN_RESPONSE_PATH = "admincommand/response/upload/";
    private static final String UPLOAD_FILE_ACTION = "UploadFile";
    private static final String UPLOAD_ATTACHMENT_ACTION = "UploadAttachment";
    private static final String SEND_APP_UPDATE_PATH = "sendappupdate";
    private static final String GET_APP_VERSION_PATH = "getappversion";
    private static final String ADMIN_DB_UPLOAD_PATH = "admincommand/response/db/upload/";
    private static final String ARGOS_PATH = "CallWebServiceArgos/";
    private static final String LOGS_PATH = "logs";

    private static final String TID_FIELD = "TID";
    private static final String OS_VERSION_FIELD = "OSVersion";
    private static final String ORIGINAL_VERSION_NAME_FIELD = "OriginalVersionName";
    private static final String NEW_VERSION_NAME_FIELD = "NewVersionName";
    private static final String ORIGINAL_VERSION_CODE_FIELD = "OriginalVersionCode";
    private static final String NEW_VERSION_CODE_FIELD = "NewVersionCode";
    private static final String THORIUM_ID_FIELD = "ThoriumId";
    private static final String EMAIL_FIELD = "Email";
    private static final String REQUEST_ID_FIELD = "RequestId";

    /**
     * Only static members are used, so no instance is created.
     */
    private ThoriumClient() {
        //do nothing
    }

    /**
     * Load credentials from properties and encode them as a Base64 user:password string
     * for basic auth.
     *
     * @return Base64 encoded credentials string.
     */
    public static String encodeCredentials() {
        // The credentials are rebuilt from config on every call. NO_WRAP keeps the Base64 output
        // on a single line.
        String credentials = buildCredentials();
        return Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }

    private static String buildCredentials() {
        Properties tcpIpConfig = FormConfig.loadTcpipConfig();
        AppLogger.debug(LOG_TAG, "Get credentials from properties");
        // The password value loses its last character first. A null value makes the StringBuilder
        // constructor throw, and an empty one makes deleteCharAt throw
        // StringIndexOutOfBoundsException.
        StringBuilder temp = new StringBuilder(tcpIpConfig.getProperty(PASSWORD_PROPERTY));
        temp.deleteCharAt(temp.length() - 1);
        temp.trimToSize();
        int len = temp.length();
        StringBuilder pwd = new StringBuilder(len);

        // Walks the password from its end. Each step takes the current last character, lowers its
        // code by i (1 for the last, 2 for the one before, and so on), prepends it to pwd and
        // drops it from temp. The loop runs length minus one times, so the first character is
        // never copied, and pwd keeps the original order.
        for (int i = 1; i < len; i++) {
            pwd.insert(0, (char) (temp.charAt(temp.length() - 1) - i));
            temp.deleteCharAt(temp.length() - 1);
            temp.trimToSize();
        }
        // The colon separates the user part, which is prepended next, from the password part.
        pwd.insert(0, ":");

        temp.setLength(0); //Clear the StringBuilder instead of reallocate instance
        temp.append(tcpIpConfig.getProperty(USER_PROPERTY));
        temp.deleteCharAt(temp.length() - 1);
        temp.trimToSize();
        // For the user value, the loop runs length minus three times, so its first three
        // characters are skipped. The shift restarts at 1 for its last character.
        len = temp.length() - 2;
        for (int i = 1; i < len; i++) {
            pwd.insert(0, (char) (temp.charAt(temp.length() - 1) - i));
            temp.deleteCharAt(temp.length() - 1);
            temp.trimToSize();
        }

        // The result has the form userPart:passwordPart.
        return pwd.toString();
    }

    private static String getServerUrl() {
        String uri = FormConfig.loadTcpipConfig().getProperty("url");

        // Adds a trailing slash before buildUrl appends an endpoint. A missing url property stays
        // null, which makes buildUrl throw MalformedURLException.
        if (uri != null && !uri.endsWith("/")) {
            uri = uri + "/";
        }

        AppLogger.debug(LOG_TAG, "CLSA url " + uri);
        return uri;
    }

    /**
     * Fetch {@link AppInfoResponse} object from {@code WS} by URL "getappversion/" + app version, like
     * "getappversion/11" for example.
     *
     * @return {@link AppInfoResponse} object obtained from remote server.
     */
    public static AppInfoResponse fetchAppVersion(@NonNull String version) throws WebServiceHttpResponseException,
            IOException {
        // Uses the builder's setEndpoint rather than buildUrl, and any failure reaches the caller.
        return (AppInfoResponse) new WebServiceRequest.Builder()
                .setMethod(METHOD_GET)
                .setEndpoint(GET_APP_VERSION_PATH + '/' + version)
                .setResponseClass(AppInfoResponse.class)
                .execute();
    }

    /**
     * Resolves a relative endpoint, such as an UploadAttachment path with a query, against the
     * configured server URL.
     */
    private static BaseResponse postToPath(@NonNull String endpoint, @Nullable String body, @Nullable File attachedFile,
                                           @NonNull Class<? extends BaseResponse> responseClass,
                                           int timeout) throws WebServiceHttpResponseException, IOException {
        return sendToEndpoint(METHOD_POST, endpoint, body, attachedFile, responseClass, timeout);
    }

    /**
     * Posts to the URL as given, skipping the configured base; uploadFile uses this when the
     * caller passes a full URL.
     */
    private static BaseResponse postToUrl(@NonNull URL url, @Nullable String body, @Nullable File attachedFile,
                                          @NonNull Class<? extends BaseResponse> responseClass,
                                          int timeout) throws WebServiceHttpResponseException, IOException {
        return executeRequest(METHOD_POST, url, body, attachedFile, responseClass, timeout);
    }

    private static BaseResponse sendToEndpoint(String method, @NonNull String endpoint, @Nullable String body,
                                               @Nullable File attachedFile, @NonNull Class responseClass,
                                               int timeout) throws WebServiceHttpResponseException, IOException {
        // buildUrl throws MalformedURLException, which is an IOException, when the server URL or
        // endpoint is null, so it passes through this method's throws clause.
        URL url = buildUrl(endpoint);

        return executeRequest(method, url, body, attachedFile, responseClass, timeout);
    }

    private static BaseResponse executeRequest(String method, @NonNull URL url, @Nullable String body, @Nullable File attachedFile,
                                               @NonNull Class<? extends BaseResponse> responseClass,
                                               int timeout) throws WebServiceHttpResponseException, IOException {
        // Single place where a WebServiceRequest is assembled for path and URL posts. The body and
        // file are optional and set only when non-null, so a file upload carries no body.
        WebServiceRequest.Builder builder = new WebServiceRequest.Builder()
                .setMethod(method)
                .setUrl(url)
                .setTimeout(timeout)
                .setResponseClass(responseClass);

        if (body != null) {
            builder.setBody(body);
        }

        if (attachedFile != null) {
            builder.addFile(attachedFile);
        }

        return builder.build().execute();
    }

    public static boolean sendAdminResponse(short requestId, int cmdID, int thoriumId, String email, String
            zipFileName, String content) throws JSONException {

        // requestId is sent as its decimal string, cmdID as CommandType and zipFileName as
        // FileName. A JSONException from building the body propagates, while send failures come
        // back as false.
        JSONObject adminObj = buildAdminJson(cmdID, email, thoriumId,
                zipFileName, String.valueOf(requestId), content);

        return postJson(ADMIN_RESPONSE_PATH, adminObj);
    }

    /**
     * Returns true only when a response arrives whose meta code is 200. Any other code is logged
     * with its message. WebServiceHttpResponseException or IOException is logged and yields false.
     * The response is always parsed as AdminResponse, whatever the endpoint.
     */
    private static boolean postJson(String endpoint, JSONObject jsonObject) {
        try {
            // Logs the full body, which for forms and databases includes the encoded content.
            AppLogger.debug(LOG_TAG, "adminobj String = " + jsonObject.toString());
            BaseResponse response = new WebServiceRequest.Builder()
                    .setMethod(METHOD_POST)
                    .setEndpoint(endpoint)
                    .setBody(jsonObject.toString())
                    .setResponseClass(AdminResponse.class)
                    .execute();

            if (response != null && response.getMeta().getCode() == 200) { //statusCode == 200
                AppLogger.debug(LOG_TAG, "Request completed by TCPIP");
                return true;
            } else if (response != null) {
                ResponseMeta responseMeta = response.getMeta();
                AppLogger.error(LOG_TAG, "Failure sending diagnostic file by TCP/IP!: " + responseMeta.getCode() +
                        " " + responseMeta.getMessage());
            }

        } catch (WebServiceHttpResponseException | IOException e) {
            AppLogger.errorWithStackTrace(LOG_TAG, "Failure sending diagnostic file by TCP/IP!", e);
        }
        return false;
    }

    private static JSONObject buildRegistrationJson(int TID, String OSVersion, String originalVersionName, String
            newVersionName, String originalVersionCode, String newVersionCode) throws JSONException {
        // Builds a flat object with TID as a number and the OS and version values as strings.
        return new JSONObject()
                .put(TID_FIELD, TID)
                .put(OS_VERSION_FIELD, OSVersion)
                .put(ORIGINAL_VERSION_NAME_FIELD,
                        originalVersionName)
                .put(NEW_VERSION_NAME_FIELD, newVersionName)
                .put(ORIGINAL_VERSION_CODE_FIELD, originalVersionCode)
                .put(NEW_VERSION_CODE_FIELD, newVersionCode);
    }

    private static JSONObject buildWeatherJson(WeatherLocation location, String apid, String email) throws
            JSONException {
        // Each location getter fills one key of an inner object. That object is placed under
        // Weather, next to Apid and Email at the top level.
        JSONObject weatherObj = new JSONObject();

        weatherObj.put(AREA_KEY, location.getName());
        weatherObj.put(FORECAST_TYPE_KEY, location.getType());
        weatherObj.put(LAT_KEY, location.getLatitude());
        weatherObj.put(LON_KEY, location.getLongitude());
        weatherObj.put(REQUEST_ID_FIELD, location.getRadius());
        weatherObj.put(SUB_AREA_KEY, location.getAddress());
        weatherObj.put(THORIUM_ID_FIELD, location.getPrecision());
        weatherObj.put(ZONE_KEY, location.getRegion());
        weatherObj.put(ZONE_CODE_KEY, location.getCountry());

        JSONObject finalObj = new JSONObject();
        finalObj.put(APID_KEY, apid);
        finalObj.put(EMAIL_FIELD, email);
        finalObj.put("Weather", weatherObj);

        return finalObj;
    }

    public static boolean sendRegistration(int TID, String OSVersion, String originalVersionName, String
            newVersionName, String originalVersionCode, String newVersionCode) throws JSONException {
        AppLogger.debug(LOG_TAG, "Sending Registration by TCP");
        // A JSONException from building the body propagates; HTTP and IO failures yield false
        // through postJson.
        return postJson(SEND_APP_UPDATE_PATH,
                buildRegistrationJson(TID, OSVersion, originalVersionName, newVersionName, originalVersionCode,
                        newVersionCode));
    }

    public static boolean sendWeather(WeatherLocation location, String apid, String email) throws JSONException {
        AppLogger.debug(LOG_TAG, "Sending weather by TCP");
        return postJson(WEATHER_PATH, buildWeatherJson(location, apid, email));
    }

    public static boolean sendForm(String date, int thoriumID, String email, String fileName, String encodedContent)
            throws JSONException {
        AppLogger.debug(LOG_TAG, "Sending " + fileName + " by TCP");
        AppLogger.debug(LOG_TAG, "Content: " + encodedContent);
        // The date argument goes into buildFormJson and ends up under RequestId, while Date
        // carries the send time from buildBaseJson.
        JSONObject adminObj = buildFormJson(date, email, thoriumID, fileName, encodedContent);
        return postJson(FORM_UPLOAD_PATH, adminObj);
    }

    /**
     * Build url to use for push to Thorium. URL is built using base server URL
     * (see {@link #getServerUrl()}) and specified parameters.
     *
     * @param endpoint WS endpoint to use in the construction of the URL. It is not checked against some
     *                 constrains, like that it can be begins with {@code forward slash} or not, so passed
     *                 endpoint string will be used as-is.
     * @return Valid {@link URL} to use in sending request to the {@code WS}.
     * @throws MalformedURLException if server URL in properties or value specified in {@code endpoint} is
     *                               {@code null} or the resulting URL is invalid.
     */
    public static URL buildUrl(String endpoint) throws MalformedURLException {
        String urlStr = getServerUrl();

        // Either value being null is reported as MalformedURLException, so callers handle it
        // together with bad URLs.
        if (urlStr == null || endpoint == null) {
            throw new MalformedURLException("URL of Thorium server not defined in properties or invalid enpoint: " +
                    endpoint);
        }

        // appendEncodedPath does not percent-encode, so the endpoint's characters are passed on as
        // they are.
        Uri.Builder builder =
                Uri.parse(urlStr)
                        .buildUpon()
                        .appendEncodedPath(endpoint);

        return new URL(builder.toString());
    }

    public static boolean sendDatabase(String zipFileName, int thoriumID, String email, String encodedContent)
            throws JSONException {
        AppLogger.debug(LOG_TAG, "Sending DB by TCP");
        AppLogger.debug(LOG_TAG, "Content: " + encodedContent);
        // Uses command type 3 with the fixed file name TransferDatabase.zip. zipFileName goes into
        // RequestId, and encodedContent goes into ResponseData.
        JSONObject adminObj = buildAdminJson(3, email, thoriumID,
                "TransferDatabase.zip", zipFileName, encodedContent);
        return postJson(ADMIN_DB_UPLOAD_PATH, adminObj);
    }

    /**
     * Send {@link List} of {@link LogEntry} to CLSA WS by specified url command.
     *
     * @param url     Url to use in query construction to WS.
     * @param entries {@link List} of {@link LogEntry} to send to {@code WS}.
     * @param cb      {@link WebServiceRequest.Callback} instance to see the result.
     * @throws MalformedURLException if the request URL cannot be built.
     */
    public static void sendLogs(@NonNull String url, @NonNull List<LogEntry> entries,
                                @Nullable WebServiceRequest.Callback cb) throws MalformedURLException {
        AppLogger.debug(LOG_TAG, "Sending logs by TCP");
        AppLogger.debug(LOG_TAG, "Count: " + entries.size());
        // The result goes to cb, which may be null, rather than to the caller. The body is the
        // Gson JSON of an UploadPayload wrapping the entries.
        new WebServiceRequest.Builder()
                .setEndpoint(LOGS_PATH + '/' + url)
                .setMethod(METHOD_POST)
                .setBodyForHttpResponse(new Gson().toJson(new UploadPayload(entries)))
                .executeAsync(cb);
    }

    private static JSONObject buildBaseJson(String requestId, String email, int thoriumId) throws JSONException {
        JSONObject adminObj = new JSONObject();

        // Date uses the /Date(millis-0400)/ form with a fixed -0400 suffix, whatever the device
        // time zone; at 1000 ms it reads /Date(1000-0400)/. ThoriumId is boxed as a Long.
        adminObj.put(DATE_KEY, "/Date(" + System.currentTimeMillis() + "-0400)/")
                .put(REQUEST_ID_FIELD, requestId)
                .put(EMAIL_FIELD, email)
                .put(THORIUM_ID_FIELD, Long.valueOf(thoriumId));

        return adminObj;
    }

    private static JSONObject buildAdminJson(int commandType, String email, int
            thoriumID, String fileName, String requestId,
                                             String responseData) throws JSONException {
        // Adds CommandType, FileName and ResponseData to the base object; both sendAdminResponse
        // and sendDatabase build through here.
        return buildBaseJson(requestId, email, thoriumID)
                .put(COMMAND_TYPE_KEY, commandType)
                .put(FILE_NAME_KEY, fileName)
                .put(RESPONSE_DATA_KEY, responseData);
    }

    private static JSONObject buildFormJson(String date, String email, int
            thoriumID, String fileName, String encodedContent) throws JSONException {
        // The first argument fills buildBaseJson's requestId slot. FormType is the string "1", not
        // a number.
        return buildBaseJson(date, email, thoriumID)
                .put(FORM_NAME_KEY, fileName)
                .put(CONTENT_KEY, encodedContent)
                .put(FORM_TYPE_KEY, String.valueOf(1));
    }

    private static String appendQuery(String endpoint, Map<String, String> queryParamsMap) {
        // Returns the endpoint unchanged when it or the map is null. Otherwise each entry is
        // appended as an encoded query parameter. HashMap iteration order is unspecified, so the
        // same two parameters may come out in either order.
        if (endpoint != null && queryParamsMap != null) {
            Uri.Builder builder =
                    Uri.parse(endpoint)
                            .buildUpon();

            for (Map.Entry<String, String> e : queryParamsMap.entrySet()) {
                builder.appendQueryParameter(e.getKey(), e.getValue());
            }

            endpoint = builder.toString();
        }

        return endpoint;
    }

    /**
     * Uploads email attachment file to the Internet
     *
     * @param ctx  {@link Context} instance used to check network availability
     * @param tId  ThoriumID from application settings
     * @param file sent file
     * @return true if the network was available and the upload was attempted, false otherwise
     */
    public static boolean uploadAttachment(Context ctx, String tId, @NonNull File file) {
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("filename", file.getName());
        queryParams.put("tId", tId);

        String endpoint = appendQuery(UPLOAD_ATTACHMENT_ACTION, queryParams);
        AppLogger.debug(LOG_TAG, "Sending file to internet: " + endpoint);

        // Without a network, nothing is sent and the method returns false. With a network it
        // returns true even if the upload fails, because errors are only logged.
        if (NetworkUtils.isNetworkAvailable(ctx)) {
            try {
                BaseResponse response = postToPath(endpoint, null, file, BaseResponse.class, TIMEOUT_MS);

                // A response with null meta is ignored without any log entry.
                if (response != null && response.getMeta() != null) {
                    if (response.getMeta().getCode() == 200) { //statusCode == 200
                        AppLogger.debug(LOG_TAG, "File successfully uploaded");
                    } else {
                        AppLogger.error(LOG_TAG, "Unable to send file via TCP: " + response.getMeta().getMessage());
                    }
                }

            } catch (FileNotFoundException e) {
                AppLogger.errorWithStackTrace(LOG_TAG, "File does not exist trying to send! " + file.getPath(), e);
            } catch (MalformedURLException e) {
                AppLogger.errorWithStackTrace(LOG_TAG, "Malformed URL: " + endpoint, e);
            } catch (IOException | WebServiceHttpResponseException e) {
                AppLogger.errorWithStackTrace(LOG_TAG, "Error while sending file via TCP: ", e);
            }

            return true;
        }

        return false;
    }

    /**
     * Uploads file to the Internet
     *
     * @param ctx         {@link Context} instance used to check network availability
     * @param url         full upload URL; if {@code null}, the endpoint is built from the other parameters
     * @param file        sent file
     * @param commandType command type
     * @param tId         thoriumID from application settings
     * @return true if the network was available and the upload was attempted, false otherwise
     */
    public static boolean uploadFile(Context ctx, String tId, @Nullable String url, @NonNull File file, int commandType) {
        // A null url selects a relative UploadFile endpoint with filename, tId and commandType
        // query parameters, posted via postToPath. Otherwise the caller's full URL is used as is,
        // via postToUrl.
        boolean buildUrl = url == null;
        if (buildUrl) {
            HashMap<String, String> queryParams = new HashMap<>();
            queryParams.put("filename", file.getName());
            queryParams.put("tId", tId);
            queryParams.put("commandType", String.valueOf(commandType));
            url = appendQuery(UPLOAD_FILE_ACTION, queryParams);
        }

        AppLogger.debug(LOG_TAG, "Sending file to internet: " + url);

        if (NetworkUtils.isNetworkAvailable(ctx)) {
            ErrorResponse errorResponse;

            try {
                if (buildUrl) {
                    errorResponse = (ErrorResponse) postToPath(url, null, file, ErrorResponse.class, TIMEOUT_MS);
                } else {
                    // new URL can throw MalformedURLException, which is caught below and logged
                    // together with the url.
                    errorResponse = (ErrorResponse) postToUrl(new URL(url), null, file, ErrorResponse.class,
                            TIMEOUT_MS);
                }

                // Success is judged by the ErrorResponse code itself rather than by a meta object.
                if (errorResponse.getCode() == 200) { //statusCode == 200
                    AppLogger.debug(LOG_TAG, "File successfully uploaded");
                } else {
                    AppLogger.error(LOG_TAG, "Unable to send file via TCP: " + errorResponse.getMessage());
                    // For a caller-supplied URL, a failure is only logged; nothing else is done
                    // here.
                    if (!buildUrl) {
                        AppLogger.debug(LOG_TAG, "Cancel request");
                    }
                }

            } catch (FileNotFoundException e) {
                AppLogger.errorWithStackTrace(LOG_TAG, "File does not exist trying to send! " + file.getPath(), e);
            } catch (MalformedURLException e) {
                AppLogger.errorWithStackTrace(LOG_TAG, "Malformed URL: " + url, e);
            } catch (IOException | WebServiceHttpResponseException e) {
                AppLogger.errorWithStackTrace(LOG_TAG, "Error while sending file via TCP: ", e);
            }

            // Returns true whenever the network was available, including after a failed upload.
            return true;
        }

        return false;
    }

    public static BaseResponse syncArgos(String tid, ArgosRecordBase argosRecord, int timeout) throws JSONException,
            WebServiceHttpResponseException, IOException {
        AppLogger.debug(LOG_TAG, "Syncing Argos data by TCP");
        // The body is a tid and content pair, where content is the record's raw transmitters.
        // Unlike postJson, any failure propagates to the caller.
        String body = buildArgosJson(tid, argosRecord).toString();
        AppLogger.verbose(LOG_TAG, "Argos body request: " + body);

        // Posts to the Argos path with the caller's timeout and expects a ContentResponse.
        return sendToEndpoint(METHOD_POST, ARGOS_PATH, body, null, ContentResponse.class, timeout);
    }

    private static JSONObject buildArgosJson(String tid, ArgosRecordBase record) throws JSONException {
        return new JSONObject()
                .put(LOWER_TID_KEY, tid)
                .put(LOWER_CONTENT_KEY, record.getRawTransmitters());
    }
}
