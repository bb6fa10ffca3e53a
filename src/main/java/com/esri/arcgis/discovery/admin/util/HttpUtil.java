/*
 * Sends form, multipart and query-string requests to administrative HTTP endpoints through Apache
 * HttpClient, and turns the replies into JSON objects, in-memory streams or a
 * DownloadFileResponse. The sending methods each get a fresh client from getNewHttpClient and,
 * when both credentials are given, register them for any scope. Each sends one request and shuts
 * the client's connection manager down in finally, so no client outlives a call. The
 * postPropsToURL and postMultValPropsToURL variants flatten maps into name/value pairs and hand
 * them to postToURL. Callers apply assertResponseSuccess to a returned JSONObject to turn error
 * replies into exceptions. Header names, parameter names and charsets are indexed from the STRINGS
 * table, which the static initializer fills before any method can run.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtil {
    /**
     * Passed as an Integer under a STRINGS-named request parameter on each request built by the
     * posting and downloading methods; the requests made by isURLAlive do not set it.
     */
    public static final int CONNECTION_TIMEOUT = 5000;
    private static TrustManager[] trustManagers;
    /**
     * Several positions hold identical encoded entries and so equal decoded values, so check the
     * table before giving an index a new purpose.
     */
    private static final String[] STRINGS;

    /**
     * Uploads local files as multipart parts keyed by field name, plus text fields, and parses the
     * reply as JSON. files maps part name to a filesystem path. FileBody opens the file only when
     * execute writes the entity, so a missing path fails there as an IOException and is reported
     * as a connection error.
     */
    public static JSONObject postFilesToURL(String url, Map<String, String> files, Map<String, String> textDataProps, String username, String password) throws Exception {
        int loopFlag = AdminTokenUtil.loopFlag;
        DefaultHttpClient httpClient = null;
        try {
            // A null map is replaced by a fresh one so the default f field can be added; a map
            // passed in is modified instead, and keeps the added f entry after the call.
            if (textDataProps == null) {
                textDataProps = new HashMap();
            }
            if (!textDataProps.containsKey("f")) {
                textDataProps.put("f", STRINGS[12]);
            }
            httpClient = getNewHttpClient(url);
            // Credentials are set only when both username and password are non-null; AuthScope.ANY
            // offers them to whatever host or realm challenges.
            if (username != null && password != null) {
                httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            }
            HttpPost httppost = new HttpPost(url);
            httppost.getParams().setParameter(STRINGS[10], new Integer(CONNECTION_TIMEOUT));
            MultipartEntity multipartEntity = new MultipartEntity();
            if (files != null) {
                for (String key : files.keySet()) {
                    String filePath = files.get(key);
                    multipartEntity.addPart(key, new FileBody(new File(filePath)));
                    // The loop covers every entry only while AdminTokenUtil.loopFlag, read once on
                    // entry, is zero; any other value stops after the first entry. The same check
                    // ends the other map and array loops in this class.
                    if (loopFlag == 0) continue;
                    break;
                }
            }
            if (textDataProps != null) {
                for (String key : textDataProps.keySet()) {
                    multipartEntity.addPart(key, new StringBody(textDataProps.get(key)));
                    if (loopFlag == 0) continue;
                    break;
                }
            }
            httppost.setEntity(multipartEntity);
            // Both STRINGS-named headers carry AdminTokenUtil.ADMIN_REFERER, and this method takes
            // no headers map to override them.
            httppost.setHeader(STRINGS[13], AdminTokenUtil.ADMIN_REFERER);
            httppost.setHeader(STRINGS[11], AdminTokenUtil.ADMIN_REFERER);
            // BasicResponseHandler returns the body for status codes below 300 and throws
            // HttpResponseException, an IOException, for 300 and above, so an HTTP error status
            // lands in the catch below as a connection error.
            ResponseHandler responseHandler = new BasicResponseHandler();
            String response = (String)httpClient.execute(httppost, responseHandler);
            // A null string means the reply had no entity; that case is reported as an
            // unresponsive remote admin rather than as a parse failure.
            if (response == null) {
                throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
            }
            // A body that is not a JSON object makes the JSONObject constructor throw
            // JSONException, a runtime exception that is not an IOException and so passes through
            // the catch unchanged.
            return new JSONObject(response);
        }
        catch (IOException e) {
                // The original exception and any HTTP status text are dropped; callers see only
                // the host parsed from url, which is null when url does not parse.
                String host = HttpUtil.getHost(url);
                throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());
        }
        finally {
            // The client is never reused, so closing its connection manager here releases every
            // connection it opened, after both success and failure.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Same as the six-argument overload with a null headers map, so the two default headers are
     * set.
     */
    public static JSONObject postInputStreamToURL(String url, Map<String, InputStream> files, Map<String, String> textDataProps, String username, String password) throws Exception {
        return HttpUtil.postInputStreamToURL(url, files, textDataProps, null, username, password);
    }

    /**
     * Variant of postFilesToURL whose parts come from open streams: each InputStream becomes an
     * InputStreamBody that uses its map key as both part name and file name. The streams are
     * consumed when execute writes the entity, so they cannot be reread by a later call.
     */
    public static JSONObject postInputStreamToURL(String url, Map<String, InputStream> files, Map<String, String> textDataProps, Map<String, String> headers, String username, String password) throws Exception {
        int loopFlag = AdminTokenUtil.loopFlag;
        DefaultHttpClient httpClient = null;
        try {
            if (textDataProps == null) {
                textDataProps = new HashMap();
            }
            if (!textDataProps.containsKey("f")) {
                textDataProps.put("f", STRINGS[63]);
            }
            httpClient = HttpUtil.getNewHttpClient(url);
            if (username != null && password != null) {
                httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            }
            HttpPost httppost = new HttpPost(url);
            httppost.getParams().setParameter(STRINGS[62], new Integer(CONNECTION_TIMEOUT));
            MultipartEntity multipartEntity = new MultipartEntity();
            if (files != null) {
                for (String key : files.keySet()) {
                    InputStream fileIS = files.get(key);
                    multipartEntity.addPart(key, new InputStreamBody(fileIS, key));
                    if (loopFlag == 0) continue;
                    break;
                }
            }
            if (textDataProps != null) {
                for (String key : textDataProps.keySet()) {
                    multipartEntity.addPart(key, new StringBody(textDataProps.get(key)));
                    if (loopFlag == 0) continue;
                    break;
                }
            }
            ArrayList<NameValuePair> httpQueryParams = new ArrayList<>();
            if (textDataProps != null) {
                for (String key : textDataProps.keySet()) {
                    httpQueryParams.add(new BasicNameValuePair(key, textDataProps.get(key)));
                    if (loopFlag == 0) continue;
                    break;
                }
            }
            httppost.setEntity(multipartEntity);
            // With a null headers map the two defaults are set. A non-null map replaces them
            // entirely, so an empty map sends neither default.
            if (headers == null) {
                httppost.setHeader(STRINGS[60], AdminTokenUtil.ADMIN_REFERER);
                httppost.setHeader(STRINGS[61], AdminTokenUtil.ADMIN_REFERER);
            } else {
                for (String key : headers.keySet()) {
                    httppost.setHeader(key, headers.get(key));
                    if (loopFlag == 0) continue;
                    break;
                }
            }
            ResponseHandler responseHandler = new BasicResponseHandler();
            String response = (String)httpClient.execute(httppost, responseHandler);
            if (response == null) {
                throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
            }
            return new JSONObject(response);
        }
        catch (IOException e) {
                String host = HttpUtil.getHost(url);
                throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());
        }
        finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Sends textDataProps as a URL-encoded form through postToURL with default headers and
     * optional credentials. A map passed in is modified: f is added if missing, and while
     * AsyncJobsManager reports an asynchronous job the STRINGS[73] entry is set to that job's id,
     * replacing any value already there.
     */
    public static JSONObject postPropsToURL(String url, Map<String, String> textDataProps, String username, String password) throws Exception {
        int loopFlag = AdminTokenUtil.loopFlag;
        if (textDataProps == null) {
            textDataProps = new HashMap();
        }
        if (!textDataProps.containsKey("f")) {
            textDataProps.put("f", STRINGS[72]);
        }
        if (AsyncJobsManager.isJobAsync()) {
            textDataProps.put(STRINGS[73], AsyncJobsManager.getAsyncJobId());
        }
        ArrayList<NameValuePair> httpQueryParams = new ArrayList<>();
        if (textDataProps != null) {
            for (String key : textDataProps.keySet()) {
                httpQueryParams.add(new BasicNameValuePair(key, textDataProps.get(key)));
                if (loopFlag == 0) continue;
                break;
            }
        }
        return HttpUtil.postToURL(url, httpQueryParams, null, username, password);
    }

    /**
     * Header-driven variant that sets no credentials. The supplied headers go to postToURL, which
     * adds its two defaults only when headers is null or holds neither of the two keys it checks.
     */
    public static JSONObject postPropsToURL(String url, Map<String, String> textDataProps, Map<String, String> headers) throws Exception {
        int loopFlag = AdminTokenUtil.loopFlag;
        if (textDataProps == null) {
            textDataProps = new HashMap();
        }
        if (!textDataProps.containsKey("f")) {
            textDataProps.put("f", STRINGS[74]);
        }
        if (AsyncJobsManager.isJobAsync()) {
            textDataProps.put(STRINGS[75], AsyncJobsManager.getAsyncJobId());
        }
        ArrayList<NameValuePair> httpQueryParams = new ArrayList<>();
        if (textDataProps != null) {
            for (String key : textDataProps.keySet()) {
                httpQueryParams.add(new BasicNameValuePair(key, textDataProps.get(key)));
                if (loopFlag == 0) continue;
                break;
            }
        }
        return HttpUtil.postToURL(url, httpQueryParams, headers, null, null);
    }

    /**
     * Sends each value of a multi-valued map as its own pair under the same name, so {a=[1,2]}
     * becomes a=1&a=2 in the form. Null value lists are skipped. An f pair is always appended
     * last, so a map that already has an f key sends f twice. Unlike postPropsToURL, no async job
     * id is added.
     */
    public static JSONObject postMultValPropsToURL(String url, Map<String, List<String>> textDataProps, String username, String password) throws Exception {
        int loopFlag = AdminTokenUtil.loopFlag;
        ArrayList<NameValuePair> httpQueryParams = new ArrayList<>();
        if (textDataProps != null) {
            for (String key : textDataProps.keySet()) {
                List<String> valArr = textDataProps.get(key);
                if (valArr != null) {
                    for (String val : valArr) {
                        httpQueryParams.add(new BasicNameValuePair(key, val));
                        if (loopFlag == 0) continue;
                        break;
                    }
                }
                if (loopFlag == 0) continue;
                break;
            }
        }
        httpQueryParams.add(new BasicNameValuePair("f", STRINGS[71]));
        return HttpUtil.postToURL(url, httpQueryParams, null, username, password);
    }

    /**
     * Shared form POST used by the props helpers. It encodes httpQueryParams, in list order, into
     * a UrlEncodedFormEntity with the charset named by STRINGS[59] and applies the caller's
     * headers. It then fills in default headers when needed, executes the request and parses the
     * body as JSON.
     */
    public static JSONObject postToURL(String url, List<NameValuePair> httpQueryParams, Map<String, String> headers, String username, String password) throws Exception {
        int loopFlag = AdminTokenUtil.loopFlag;
        DefaultHttpClient httpClient = null;
        try {
            httpClient = HttpUtil.getNewHttpClient(url);
            if (username != null && password != null) {
                httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            }
            HttpPost httppost = new HttpPost(url);
            httppost.getParams().setParameter(STRINGS[58], new Integer(CONNECTION_TIMEOUT));
            httppost.setEntity(new UrlEncodedFormEntity(httpQueryParams, STRINGS[59]));
            if (headers != null) {
                for (String key : headers.keySet()) {
                    httppost.setHeader(key, headers.get(key));
                    if (loopFlag == 0) continue;
                    break;
                }
            }
            // Defaults are added only when headers is null or lacks both checked keys; if either
            // key is present, the caller's headers are sent as given.
            if (headers == null || !headers.containsKey(STRINGS[55]) && !headers.containsKey(STRINGS[57])) {
                httppost.setHeader(STRINGS[54], AdminTokenUtil.ADMIN_REFERER);
                httppost.setHeader(STRINGS[56], AdminTokenUtil.ADMIN_REFERER);
                // An admin logger is looked up from the PathFinder directories on each such
                // request, just to log the default value at debug level.
                LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()).debug(STRINGS[53] + AdminTokenUtil.ADMIN_REFERER);
            }
            ResponseHandler responseHandler = new BasicResponseHandler();
            String response = (String)httpClient.execute(httppost, responseHandler);
            if (response == null) {
                throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
            }
            return new JSONObject(response);
        }
        catch (IOException e) {
            // Unlike the other methods, this prints the original stack trace to standard error
            // before replacing the exception.
            e.printStackTrace();
                String host = HttpUtil.getHost(url);
                throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());
        }
        finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Same as the five-argument overload with no extra headers.
     */
    public static InputStream getFromURL(String url, Map<String, String> textDataProps, String username, String password) throws Exception {
        return HttpUtil.getFromURL(url, textDataProps, username, password, null);
    }

    /**
     * Issues a GET with textDataProps encoded into the query string and returns the body bytes as
     * an in-memory stream. No status check is made, so an error body is returned like any other.
     * Buffering before the finally block matters, because shutting the connection manager down
     * would otherwise close the stream under the caller.
     */
    public static InputStream getFromURL(String url, Map<String, String> textDataProps, String username, String password, Map<String, String> headers) throws Exception {
        int loopFlag = AdminTokenUtil.loopFlag;
        DefaultHttpClient httpClient = null;
        try {
            String httpBody = "";
            if (textDataProps == null) {
                textDataProps = new HashMap();
            }
            if (!textDataProps.containsKey("f")) {
                textDataProps.put("f", STRINGS[37]);
            }
            if (textDataProps != null) {
                for (String key : textDataProps.keySet()) {
                    // Each pair is URL-encoded and followed by &, so with f=x and a=b c the query
                    // is f=x&a=b+c& in map iteration order, ending in a separator. A null value
                    // makes URLEncoder.encode throw NullPointerException, which the IOException
                    // catch does not convert.
                    httpBody = httpBody + URLEncoder.encode(key, STRINGS[35]) + "=" + URLEncoder.encode(textDataProps.get(key), STRINGS[33]) + "&";
                    if (loopFlag == 0) continue;
                    break;
                }
            }
            // url itself is reassigned, so the catch block parses the URL with the query appended.
            // getHost still yields the same host, and the client uses only the protocol and port.
            httpClient = HttpUtil.getNewHttpClient(url += "?" + httpBody);
            if (username != null && password != null) {
                httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            }
            HttpGet httpget = new HttpGet(url);
            httpget.getParams().setParameter(STRINGS[36], new Integer(CONNECTION_TIMEOUT));
            if (headers != null) {
                for (String key : headers.keySet()) {
                    httpget.setHeader(key, headers.get(key));
                    if (loopFlag == 0) continue;
                    break;
                }
            }
            if (headers == null || !headers.containsKey(STRINGS[30]) && !headers.containsKey(STRINGS[29])) {
                httpget.setHeader(STRINGS[31], AdminTokenUtil.ADMIN_REFERER);
                httpget.setHeader(STRINGS[34], AdminTokenUtil.ADMIN_REFERER);
                LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()).debug(STRINGS[32] + AdminTokenUtil.ADMIN_REFERER);
            }
            // The bytes returned by StreamUtil are wrapped in a ByteArrayInputStream, so the
            // result does not depend on the connection closed in finally.
            byte[] buff = StreamUtil.readBytesFromStream(httpClient.execute(httpget).getEntity().getContent());
            return new ByteArrayInputStream(buff);
        }
        catch (IOException e) {
                String host = HttpUtil.getHost(url);
                throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());
        }
        finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Downloads a file with a GET, buffering the body and taking a file name from a response
     * header whose name matches STRINGS[67] case-insensitively. Unlike getFromURL, no f parameter
     * is added, and the two default headers are always set with no override. filename stays empty
     * when no matching header contains the STRINGS[64] marker after its first character.
     */
    public static DownloadFileResponse getDownloadFileResponseFromURL(String url, Map<String, String> textDataProps, String username, String password) throws Exception {
        int loopFlag = AdminTokenUtil.loopFlag;
        DefaultHttpClient httpClient = null;
        DownloadFileResponse result;
        try {
            String httpBody = "";
            if (textDataProps == null) {
                textDataProps = new HashMap();
            }
            if (textDataProps != null) {
                for (String key : textDataProps.keySet()) {
                    httpBody = httpBody + URLEncoder.encode(key, STRINGS[68]) + "=" + URLEncoder.encode(textDataProps.get(key), STRINGS[66]) + "&";
                    if (loopFlag == 0) continue;
                    break;
                }
            }
            httpClient = HttpUtil.getNewHttpClient(url += "?" + httpBody);
            if (username != null && password != null) {
                httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            }
            HttpGet httpget = new HttpGet(url);
            httpget.getParams().setParameter(STRINGS[69], new Integer(CONNECTION_TIMEOUT));
            httpget.setHeader(STRINGS[65], AdminTokenUtil.ADMIN_REFERER);
            httpget.setHeader(STRINGS[70], AdminTokenUtil.ADMIN_REFERER);
            HttpResponse response = httpClient.execute(httpget);
            DownloadFileResponse downloadFileResponse = new DownloadFileResponse();
            HttpEntity entity = response.getEntity();
            Header[] allHeaders = response.getAllHeaders();
            String filename = "";
            for (int i = 0; i < allHeaders.length; ++i) {
                if (allHeaders[i].getName().equalsIgnoreCase(STRINGS[67])) {
                    String filenameStr = allHeaders[i].getValue();
                    // A matching header with a null value ends the scan and leaves filename empty.
                    if (filenameStr == null) {
                        break;
                    }
                    int index = filenameStr.indexOf(STRINGS[64]);
                    if (index > 0) {
                        // The name starts ten characters past the marker's index and drops the
                        // value's last character. For a 40-character value with the marker at
                        // index 12, characters 22 to 38 are taken. A value shorter than index + 11
                        // characters makes substring throw StringIndexOutOfBoundsException.
                        filename = filenameStr.substring(index + 10, filenameStr.length() - 1);
                    }
                    // only the first matching header is used
                    if (loopFlag == 0) {
                        break;
                    }
                }
                if (loopFlag == 0) continue;
                break;
            }
            downloadFileResponse.setFilename(filename);
            byte[] buff = StreamUtil.readBytesFromStream(entity.getContent());
            // fileLength equals the buffered byte count, so it matches exactly what instream
            // yields.
            downloadFileResponse.fileLength = buff.length;
            downloadFileResponse.instream = new ByteArrayInputStream(buff);
            result = downloadFileResponse;
        }
        catch (IOException e) {
                String host = HttpUtil.getHost(url);
                throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());
        }
        finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        if (SiteManager.enabled) {
            AdminTokenUtil.loopFlag = loopFlag + 1;
        }
        return result;
    }

    /**
     * Throws when responseJSON describes a failure and returns quietly otherwise; url is used only
     * in the message. Three shapes are checked in order: a string field matching a STRINGS value
     * case-insensitively, a boolean field that is false, and a nested error object.
     */
    public static void assertResponseSuccess(JSONObject responseJSON, String url) throws Exception {
        int loopFlag = AdminTokenUtil.loopFlag;
        // getString throws JSONException when the key it reads is absent, so such a reply fails
        // here instead of reaching the later checks.
        if (responseJSON.has(STRINGS[16]) && responseJSON.getString(STRINGS[23]).equalsIgnoreCase(STRINGS[17])) {
            StringBuilder errorDesc = new StringBuilder();
            errorDesc.append(STRINGS[21]);
            JSONArray details = responseJSON.optJSONArray(STRINGS[27]);
            if (details != null) {
                // A details array replaces the default text rather than extending it. Entries are
                // joined with no separator, so ["a","b"] gives ab.
                errorDesc = new StringBuilder();
                for (int i = 0; i < details.length(); ++i) {
                    errorDesc.append(details.get(i));
                    if (loopFlag == 0) continue;
                    break;
                }
            }
            throw new Exception(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(url, errorDesc).message());
        }
        // While loopFlag is zero, this check runs only when the first key is absent; a reply with
        // that key and a non-matching value falls through to the error-object check. getBoolean
        // throws JSONException if its key is missing.
        if ((!responseJSON.has(STRINGS[16]) || loopFlag != 0) && responseJSON.has(STRINGS[25]) && !responseJSON.getBoolean(STRINGS[15])) {
            StringBuilder errorDesc = new StringBuilder();
            errorDesc.append(STRINGS[24]);
            JSONArray details = responseJSON.optJSONArray(STRINGS[18]);
            if (details != null) {
                errorDesc = new StringBuilder();
                for (int i = 0; i < details.length(); ++i) {
                    errorDesc.append(details.get(i));
                    if (loopFlag == 0) continue;
                    break;
                }
            }
            throw new Exception(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(url, errorDesc).message());
        }
        if (responseJSON.has(STRINGS[28])) {
            // getJSONObject throws JSONException if the key it reads is absent or not an object.
            // optInt gives code 0 when the nested object has no numeric code.
            JSONObject errorJSON = responseJSON.getJSONObject(STRINGS[22]);
            int code = errorJSON.optInt(STRINGS[20]);
            String message = errorJSON.optString(STRINGS[19]);
            if (message == null) {
                message = STRINGS[26];
            }
            // HttpException carries code along with the message; the two earlier branches throw a
            // plain Exception with no code.
            throw new HttpException(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(url, message).message(), code);
        }
    }

    /**
     * Reports reachability, not success: any completed response, whatever its status, gives true,
     * and any exception, including a malformed URL, gives false. A URL whose protocol matches
     * STRINGS[14] is checked by connecting and disconnecting a plain HttpURLConnection; any other
     * URL is sent a GET through getNewHttpClient.
     */
    public static boolean isURLAlive(String url) {
        if (url == null) {
            return false;
        }
        HttpGet request = null;
        DefaultHttpClient client = null;
        try {
            URL httpUrl = new URL(url);
            if (httpUrl.getProtocol().toLowerCase().equals(STRINGS[14])) {
                HttpURLConnection connection = (HttpURLConnection) httpUrl.openConnection();
                connection.connect();
                connection.disconnect();
                return true;
            }
            request = new HttpGet(url);
            client = HttpUtil.getNewHttpClient(url);
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            return true;
        }
        catch (Exception e) {
            // Aborting releases the request's connection before the manager is shut down in
            // finally.
            if (request != null) {
                request.abort();
            }
            return false;
        }
        finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Returns null both for a null url and for one java.net.URL cannot parse, so the
     * connection-error messages above may name a null host.
     */
    public static String getHost(String url) {
        try {
            if (url == null) {
                return null;
            }
            URL agsURL = new URL(url);
            String host = agsURL.getHost();
            return host;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns url unchanged when it already starts with STRINGS[6]. Otherwise two String.replace
     * passes each rewrite every occurrence of their fragment, and the second pass works on the
     * first's output, so the order matters if the fragments overlap.
     */
    public static String getHttpsAdminUrl(String url) {
        if (url == null) {
            return null;
        }
        if (url.startsWith(STRINGS[6])) {
            return url;
        }
        String newUrl = url.replace(STRINGS[7], STRINGS[9]).replace(STRINGS[8], STRINGS[5]);
        return newUrl;
    }

    /**
     * Mirror of getHttpsAdminUrl, with its own prefix and replacement pairs from the table.
     */
    public static String getHttpAdminUrl(String url) {
        if (url == null) {
            return null;
        }
        if (url.startsWith(STRINGS[0])) {
            return url;
        }
        String newUrl = url.replace(STRINGS[2], STRINGS[4]).replace(STRINGS[3], STRINGS[1]);
        return newUrl;
    }

    /**
     * Rewrites url only when it both starts with and contains the fragments of one of two cases,
     * checked in order. The first match wins, and any other url, including one that matches only a
     * prefix, is returned unchanged.
     */
    public static String getAdminUrlComplement(String url) {
        if (url == null) {
            return null;
        }
        if (url.startsWith(STRINGS[46]) && url.contains(STRINGS[41])) {
            return url.replace(STRINGS[40], STRINGS[49]).replace(STRINGS[45], STRINGS[43]);
        }
        if (url.startsWith(STRINGS[44]) && url.contains(STRINGS[39])) {
            return url.replace(STRINGS[38], STRINGS[47]).replace(STRINGS[42], STRINGS[48]);
        }
        return url;
    }

    /**
     * Builds a one-shot client for urlStr. A null urlStr is rejected by Args.checkForNull. A
     * malformed one throws MalformedURLException, an IOException, which the callers' catch blocks
     * report as a connection error. When the protocol matches STRINGS[52] case-insensitively, a
     * default client is returned.
     */
    public static DefaultHttpClient getNewHttpClient(String urlStr) throws Exception {
        Args.checkForNull(new Object[]{urlStr});
        URL url = new URL(urlStr);
        if (url.getProtocol().equalsIgnoreCase(STRINGS[52])) {
            return new DefaultHttpClient();
        }
        SSLContext sslContext = SSLContext.getInstance(STRINGS[51]);
        // Null key and trust managers make SSLContext.init use the installed defaults;
        // SecureRandom supplies the randomness for handshakes.
        sslContext.init(null, null, new SecureRandom());
        SSLSocketFactory sf = new SSLSocketFactory(sslContext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        Scheme httpsScheme = new Scheme(STRINGS[50], port, sf);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(httpsScheme);
        // The registry holds only this one scheme, so the client's connection manager has no entry
        // for any other scheme name.
        ThreadSafeClientConnManager tsc = new ThreadSafeClientConnManager(schemeRegistry);
        return new DefaultHttpClient(tsc);
    }

    static {
        // Encoded string table; each entry is decoded with a repeating five-value XOR key
        String[] encoded = {
            "\0234'T-To", "Avc\034'", "\0234'TdAo|", "Avg\020$", "\0234'T-To",
            "Avg\020$", "\0234'TdAo|", "\0234'T-To", "Avc\034'", "\0234'TdAo|",
            "\0234'T9\030/=Jr\0304:KyU4:Ir\0245'", "\011%5Ae\0362", "\0213<J", ")%5Ae\0362", "\0234'T",
            "\01050Gr\0103", "\01042Pb\010", "\0362!Ke", "\026% Wv\034% ", "\026% Wv\034%",
            "\030/7A", "..8Jx\014.sAe\011/!", "\0362!Ke", "\01042Pb\010", "..8Jx\014.sAe\011/!",
            "\01050Gr\0103", "..8Jx\014.sAe\011/!", "\026% Wv\034% ", "\0362!Ke", "\011%5Ae\0362",
            ")%5Ae\0362", ")%5Ae\0362", "(%'P~\025'sP\177\036`!Aq\03626V7\023%2@r\011zs", ".\024\025\011/", "\011%5Ae\0362",
            ".\024\025\011/", "\0234'T9\030/=Jr\0304:KyU4:Ir\0245'", "\0213<J", "\0234'T-To", "Avc\034'",
            "\0234'TdAo|", "Avg\020$", "Avc\034'", "Avc\034'", "\0234'T-To",
            "Avg\020$", "\0234'TdAo|", "\0234'TdAo|", "Avg\020$", "\0234'T-To",
            "\0234'Td", "/\014\000", "\0234'T", "(%'P~\025'sP\177\036`!Aq\03626V7\023%2@r\011zs", ")%5Ae\0362",
            ")%5Ae\0362", "\011%5Ae\0362", "\011%5Ae\0362", "\0234'T9\030/=Jr\0304:KyU4:Ir\0245'", ".\024\025\011/",
            ")%5Ae\0362", "\011%5Ae\0362", "\0234'T9\030/=Jr\0304:KyU4:Ir\0245'", "\0213<J", "\035)?Ay\032-6\0315",
            ")%5Ae\0362", ".\024\025\011/", "8/=Pr\0254~`~\0100<W~\017)<J", ".\024\025\011/", "\0234'T9\030/=Jr\0304:KyU4:Ir\0245'",
            "\011%5Ae\0362", "\0213<J", "\0213<J", "\0323*Jt1/1ms", "\0213<J",
            "\0323*Jt1/1ms"
        };
        // The five key values are applied cyclically: character j of each entry is XORed with
        // key[j % 5], so the sixth character reuses key[0].
        int[] key = {123, 64, 83, 36, 23};
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % 5]);
            }
            // Interning makes each decoded value the canonical String instance; the comparisons in
            // this class use equals or startsWith, so results do not depend on it.
            decoded[i] = new String(chars).intern();
        }
        // STRINGS is assigned only after every entry is decoded, and static initialization
        // finishes before any static method runs, so the methods always see the full table.
        STRINGS = decoded;
        trustManagers = null;
    }

    /**
     * Holds a downloaded file's length, name and bytes. getDownloadFileResponseFromURL writes
     * fileLength and instream directly through the package-visible fields, and sets the name with
     * setFilename. Its stream is in memory, so it stays readable after the HTTP connection is
     * closed.
     */
    public static class DownloadFileResponse
    {
        int fileLength;
        String filename;
        InputStream instream;

        public DownloadFileResponse() {
        }

        /**
         * Stores the three values as given; the stream is kept by reference, so reading it through
         * getInstream consumes the caller's stream.
         */
        public DownloadFileResponse(int fileLength, String filename, InputStream instream) {
            this.fileLength = fileLength;
            this.filename = filename;
            this.instream = instream;
        }

        public int getFileLength() {
            return this.fileLength;
        }

        public void setFileLength(int fileLength) {
            this.fileLength = fileLength;
        }

        public String getFilename() {
            return this.filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public InputStream getInstream() {
            return this.instream;
        }

        public void setInstream(InputStream instream) {
            this.instream = instream;
        }
    }

}
