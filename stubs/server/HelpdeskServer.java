/*
 * Stand-in for the helpdesk server, which can't be had here: a small working replacement, JDK
 * only, of what the app calls. It logs operators in from operators.csv
 * (login;password;azienda;firstname;lastname;desc), keeps their sessions, stores the inbox entries
 * that the app creates per azienda and shows them on the start page. State lives in memory.
 *
 * Run from the project's root: java stubs/server/HelpdeskServer.java PORT
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class HelpdeskServer {

    static final String APP = "/contact/index.php/app/";

    private final HttpServer http;
    private final List<String[]> operators = new ArrayList<>();
    /** session id -> operator row */
    private final Map<String, String[]> sessions = new HashMap<>();
    /** azienda -> its inbox entries, each field name -> value */
    private final Map<String, List<Map<String, String>>> inboxes = new HashMap<>();
    private int nextInboxId = 1;

    public HelpdeskServer(int port, Path operatorsCsv) throws IOException {
        for (String line : Files.readAllLines(operatorsCsv, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("login;")) {
                operators.add(line.split(";", -1));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // no executor is set, so one thread handles every request and the state needs no locks
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        HelpdeskServer server = new HelpdeskServer(Integer.parseInt(args[0]), Paths.get("stubs/server/operators.csv"));
        server.start();
        System.out.println("Helpdesk server stand-in on http://127.0.0.1:" + server.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(exchange.getRequestBody());
        String[] operator = sessions.get(sessionId(exchange));
        if (path.equals(APP + "login")) {
            login(exchange, form);
        } else if (path.equals(APP + "index")) {
            if (operator == null) {
                send(exchange, 403, "text/plain", "Sessione non valida");
            } else {
                send(exchange, 200, "text/html; charset=utf-8", page(operator));
            }
        } else if (path.equals(APP + "createInbox") || path.equals(APP + "updateInboxDuration")) {
            if (operator == null) {
                reply(exchange, "-2", quote("Sessione non valida"));
            } else if (path.endsWith("createInbox")) {
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put("id", String.valueOf(nextInboxId++));
                for (String field : new String[]{"number", "name", "start", "duration", "incoming"}) {
                    entry.put(field, form.getOrDefault(field, ""));
                }
                inbox(operator).add(entry);
                reply(exchange, "0", quote(entry.get("id")));
            } else {
                Map<String, String> entry = null;
                for (Map<String, String> e : inbox(operator)) {
                    if (e.get("id").equals(form.get("idInbox"))) {
                        entry = e;
                    }
                }
                if (entry == null) {
                    reply(exchange, "-3", quote("Inbox non trovata"));
                } else {
                    entry.put("duration", form.getOrDefault("duration", ""));
                    reply(exchange, "0", quote("OK"));
                }
            }
        } else {
            send(exchange, 404, "text/plain", "Non trovato");
        }
    }

    /**
     * The operators matching login and password, narrowed by azienda when one is given: none is
     * an error, several are listed for the app to choose from, one gets a new session.
     */
    private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        String azienda = form.getOrDefault("azienda", "");
        List<String[]> found = new ArrayList<>();
        for (String[] op : operators) {
            if (op[0].equals(form.get("login")) && op[1].equals(form.get("password"))
                    && (azienda.isEmpty() || op[2].equals(azienda))) {
                found.add(op);
            }
        }
        if (found.isEmpty()) {
            reply(exchange, "-1", quote("Login o password errati"));
        } else if (found.size() > 1) {
            StringBuilder list = new StringBuilder("[");
            for (String[] op : found) {
                list.append(list.length() > 1 ? ", " : "").append("{\"login\": ").append(quote(op[0]))
                        .append(", \"azienda\": ").append(quote(op[2]))
                        .append(", \"firstname\": ").append(quote(op[3]))
                        .append(", \"lastname\": ").append(quote(op[4]))
                        .append(", \"desc\": ").append(quote(op[5])).append("}");
            }
            send(exchange, 200, "application/json", "{\"status\": 1, \"statusTxt\": " + list + "]}");
        } else {
            String id = UUID.randomUUID().toString().replace("-", "");
            sessions.put(id, found.get(0));
            exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; path=/");
            reply(exchange, "0", quote(APP + "index"));
        }
    }

    private List<Map<String, String>> inbox(String[] operator) {
        return inboxes.computeIfAbsent(operator[2], k -> new ArrayList<>());
    }

    private String page(String[] operator) {
        StringBuilder html = new StringBuilder("<html><body><h1>")
                .append(escape(operator[3] + " " + operator[4])).append(" - ").append(escape(operator[2]))
                .append("</h1><table><tr><th>id</th><th>numero</th><th>nome</th><th>durata</th></tr>");
        for (Map<String, String> entry : inbox(operator)) {
            html.append("<tr><td>").append(entry.get("id")).append("</td><td>").append(escape(entry.get("number")))
                    .append("</td><td>").append(escape(entry.get("name"))).append("</td><td>")
                    .append(escape(entry.get("duration"))).append("</td></tr>");
        }
        html.append("</table>");
        for (String link : new String[]{"appCallHistory", "appBlacklist", "appSetup", "appLogoff"}) {
            html.append("<p><a href=\"").append(APP).append(link).append("\">").append(link).append("</a></p>");
        }
        return html.append("</body></html>").toString();
    }

    private static String sessionId(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith("PHPSESSID=")) {
                    return cookie.trim().substring("PHPSESSID=".length());
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(readAll(body), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, String status, String statusTxt) throws IOException {
        send(exchange, 200, "application/json", "{\"status\": " + quote(status) + ", \"statusTxt\": " + statusTxt + "}");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
