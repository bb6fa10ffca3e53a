/*
 * Stand-in for this machine's web server (Tomcat) with the ArcGIS web applications at its admin URL
 * http://<machine>:<port>/arcgis/admin: a small HTTP server on loopback, on the web server's HTTP port
 * (TomcatUtil; a port setting that is not given gets a free port). It answers
 * - GET /arcgis/admin: the admin's liveness;
 * - /arcgis/admin/local/<operation>: the ...Local operations that AdminClient posts. It calls the public method
 *   of that name and number of arguments on the SiteManager, the LogManager, the MetricManager, or on a manager that one of
 *   its getters hands out,
 *   with the arguments of the JSON array "arguments" read as the method's parameter types (JSONUtil), and
 *   answers {"result": ...}, or {"status": "error", "messages": [...]} with the messages of the error's causes;
 * - /arcgis/services/clearCache and /arcgis/rest/clearCache: the cache clears of the SOAP and REST handlers,
 *   which this stand-in's handlers, caching nothing, acknowledge;
 * - /arcgis/rest/services/.../GPServer/<tool>/execute, /submitJob, /jobs/<id>, /jobs/<id>/results/output: every
 *   geoprocessing tool is a trivial one whose output parameter "output" holds its input parameters;
 * - /arcgis/rest/directories/...: the files of the server directories at their virtual paths, as downloads.
 * Parameters come from the query, a form or a multipart body (a file part's value is the file's text). Answers
 * are JSON.
 */
package webapp;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.logs.LogManager;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class WebApplication {

  private static final String[] PORT_SETTINGS = {"WEB_SERVER_HTTP_PORT", "WEB_SERVER_HTTPS_PORT"};
  private static final String ADMIN = "/arcgis/admin";
  private static final String LOCAL = ADMIN + "/local/";
  private static final String GP_SERVER = "/GPServer/";
  private static final String DIRECTORIES = "/arcgis/rest/directories/";

  private static HttpServer server;

  // output parameter of each submitted job, by job id
  private static final Map<String, JSONObject> jobs = new ConcurrentHashMap<String, JSONObject>();

  /**
   * Starts the web server unless it runs.
   * @return the port it listens on
   */
  public static synchronized int start() throws IOException {
    if (server == null) {
      for (String setting : PORT_SETTINGS) {
        if (System.getProperty(setting) == null) {
          try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(setting, String.valueOf(socket.getLocalPort()));
          }
        }
      }
      InetAddress address = InetAddress.getByName(AGSIPUtil.getFQLocalHost());
      int port = TomcatUtil.getHttpPortNumber(PathFinder.getWebServerHomeDir(false));
      server = HttpServer.create(new InetSocketAddress(address.isLoopbackAddress() ? address : InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/arcgis", new HttpHandler() {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
          WebApplication.handle(exchange);
        }
      });
      // requests run in parallel, and one may call this machine again
      server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
          Thread thread = new Thread(runnable);
          thread.setDaemon(true);
          return thread;
        }
      }));
      server.start();
    }
    return server.getAddress().getPort();
  }

  /** Stops the web server. */
  public static synchronized void stop() {
    if (server != null) {
      server.stop(0);
      server = null;
    }
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    JSONObject answer;
    Map<String, String> params = new HashMap<String, String>();
    try {
      params.putAll(readParameters(exchange));
      File file = path.startsWith(DIRECTORIES) ? serverDirectoryFile(path) : null;
      if (path.equals(ADMIN)) {
        answer = new JSONObject().put("status", "success");
      } else if (path.startsWith(LOCAL)) {
        answer = callLocal(path.substring(LOCAL.length()), params);
      } else if (path.equals("/arcgis/services/clearCache") || path.equals("/arcgis/rest/clearCache")) {
        answer = new JSONObject().put("success", true);
      } else if (path.contains(GP_SERVER)) {
        answer = geoprocess(path.substring(path.indexOf(GP_SERVER) + GP_SERVER.length()).split("/"), params);
      } else if (file != null && file.isFile()) {
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        try (InputStream in = new FileInputStream(file)) {
          send(exchange, StreamUtil.readBytesFromStream(in), "application/octet-stream");
        }
        return;
      } else {
        answer = error(404, "Not found: " + path);
      }
    } catch (Exception e) {
      JSONArray messages = new JSONArray();
      for (Throwable t = e; t != null; t = t.getCause()) {
        if (t.getMessage() != null) {
          messages.put(t.getMessage());
        }
      }
      answer = new JSONObject().put("status", "error").put("messages", messages);
    }
    send(exchange, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
  }

  // Calls the operation on the SiteManager or its managers, as the asynchronous job the caller runs in, if any
  private static JSONObject callLocal(String operation, Map<String, String> params) throws Exception {
    JSONArray arguments = new JSONArray(params.containsKey("arguments") ? params.get("arguments") : "[]");
    SiteManager siteManager = SiteManager.getInstance();
    List<Object> targets = new ArrayList<Object>();
    targets.add(siteManager);
    targets.add(new LogManager());
    targets.add(MetricManager.getInstance());
    for (Method getter : SiteManager.class.getMethods()) {
      if (getter.getName().startsWith("get") && getter.getParameterTypes().length == 0
          && !Modifier.isStatic(getter.getModifiers()) && findMethod(getter.getReturnType(), operation, arguments.length()) != null) {
        targets.add(getter.invoke(siteManager));
      }
    }
    for (Object target : targets) {
      Method method = findMethod(target.getClass(), operation, arguments.length());
      if (method != null) {
        Object[] args = new Object[arguments.length()];
        for (int i = 0; i < args.length; i++) {
          args[i] = JSONUtil.fromJSONValue(arguments.get(i), method.getGenericParameterTypes()[i]);
        }
        if (params.containsKey("asyncJobId")) {
          AsyncJobsManager.adoptThread(params.get("asyncJobId"));
        }
        try {
          return new JSONObject().put("result", JSONUtil.toJSONValue(method.invoke(target, args)));
        } finally {
          AsyncJobsManager.detachThread();
        }
      }
    }
    throw new NoSuchMethodException(operation);
  }

  private static Method findMethod(Class<?> type, String name, int parameterCount) {
    for (Method method : type.getMethods()) {
      if (method.getName().equals(name) && method.getParameterTypes().length == parameterCount) {
        return method;
      }
    }
    return null;
  }

  // <tool>/execute, <tool>/submitJob, <tool>/jobs/<id>, <tool>/jobs/<id>/results/output
  private static JSONObject geoprocess(String[] parts, Map<String, String> params) {
    if (parts.length == 2 && parts[1].equals("execute")) {
      return new JSONObject().put("results", new JSONArray().put(runTool(params))).put("messages", new JSONArray());
    }
    if (parts.length == 2 && parts[1].equals("submitJob")) {
      String jobId = UUID.randomUUID().toString().replace("-", "");
      jobs.put(jobId, runTool(params));
      return new JSONObject().put("jobId", jobId).put("jobStatus", "esriJobSubmitted");
    }
    JSONObject output = parts.length > 2 && parts[1].equals("jobs") ? jobs.get(parts[2]) : null;
    if (output != null && parts.length == 3) {
      JSONObject results = new JSONObject().put("output", new JSONObject().put("paramUrl", "results/output"));
      return new JSONObject().put("jobId", parts[2]).put("jobStatus", "esriJobSucceeded").put("results", results)
          .put("messages", new JSONArray());
    }
    if (output != null && parts.length == 5 && parts[3].equals("results") && parts[4].equals("output")) {
      return output;
    }
    return error(400, "Invalid job or parameter: " + String.join("/", parts));
  }

  // The trivial tool: its output holds its input parameters
  private static JSONObject runTool(Map<String, String> params) {
    JSONObject inputs = new JSONObject();
    for (Map.Entry<String, String> param : params.entrySet()) {
      if (!param.getKey().equals("f") && !param.getKey().equals("token")) {
        inputs.put(param.getKey(), param.getValue());
      }
    }
    return new JSONObject().put("paramName", "output").put("value", inputs);
  }

  private static File serverDirectoryFile(String path) throws Exception {
    String virtualPath = path.substring("/arcgis".length());
    for (ServerDirectory dir : SiteManager.getInstance().getConfigStore().getAllServerDirs()) {
      if (virtualPath.startsWith(dir.getVirtualPath() + "/")) {
        return new File(dir.getDirectoryPath(), virtualPath.substring(dir.getVirtualPath().length() + 1));
      }
    }
    return null;
  }

  private static JSONObject error(int code, String message) {
    return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
  }

  private static Map<String, String> readParameters(HttpExchange exchange) throws IOException {
    Map<String, String> params = new HashMap<String, String>();
    String query = exchange.getRequestURI().getRawQuery();
    byte[] body = StreamUtil.readBytesFromStream(exchange.getRequestBody());
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if (type != null && type.startsWith("multipart/form-data")) {
      String text = new String(body, StandardCharsets.ISO_8859_1);
      String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length()).split(";")[0];
      for (String part : text.split("--" + boundary)) {
        int name = part.indexOf("name=\"");
        int content = part.indexOf("\r\n\r\n");
        if (name > 0 && content > name) {
          String value = part.substring(content + 4, part.length() - 2);
          params.put(part.substring(name + 6, part.indexOf('"', name + 6)),
              new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
      }
    } else if (body.length > 0) {
      query = (query == null ? "" : query + "&") + new String(body, StandardCharsets.UTF_8);
    }
    for (String pair : query == null ? new String[0] : query.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return params;
  }

  private static void send(HttpExchange exchange, byte[] body, String contentType) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}
