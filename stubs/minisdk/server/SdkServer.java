// Stand-in for the mini-game SDK's server (a game's server, not rebuilt here): a small HTTP server
// on this machine that answers the SDK's calls from their input. The SDK finds it through the
// dymg_server_url setting. POST api/home/url, api/game/url {game_id}, api/link/url {link_id}
// answer {code, msg, data: {url}}; any other path is a plain page naming itself.
package minisdk.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

public class SdkServer {

    /**
     * Serves on the host and port of the given address (the SDK's setting) until stopped.
     */
    public static HttpServer start(String serverUrl) throws IOException {
        URI uri = URI.create(serverUrl);
        final String base = "http://" + uri.getHost() + ":" + uri.getPort() + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String body;
                String type = "application/json; charset=utf-8";
                if (path.startsWith("/api/")) {
                    JsonObject params = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), "UTF-8"), JsonObject.class);
                    body = answer(base, path, params).toString();
                } else {
                    body = "<html><body>" + path + "</body></html>";
                    type = "text/html; charset=utf-8";
                }
                byte[] bytes = body.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return server;
    }

    private static JsonObject answer(String base, String path, JsonObject params) {
        String url = null;
        if (path.equals("/api/home/url")) {
            url = base + "h5/index.html";
        } else if (path.equals("/api/game/url") && params != null && params.has("game_id")) {
            url = base + "game/" + params.get("game_id").getAsString();
        } else if (path.equals("/api/link/url") && params != null && params.has("link_id")) {
            url = base + "link/" + params.get("link_id").getAsString();
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", url != null ? 0 : 1);
        reply.addProperty("msg", url != null ? "ok" : "参数错误: " + path);
        if (url != null) {
            JsonObject data = new JsonObject();
            data.addProperty("url", url);
            reply.add("data", data);
        }
        return reply;
    }
}
