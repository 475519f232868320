// Stand-in for the Falcon server, which can't be had here: it answers the scan's submitScan
// GraphQL mutation on /api/graphql with ids and a quality gate of its own, for tests and tries.
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FalconServer {
    public static HttpServer start(int port, String token) throws IOException {
        Map<String, Integer> appIds = new HashMap<>();
        Map<String, Integer> appTypeIds = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/graphql", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject input = JsonParser.parseString(request).getAsJsonObject()
                    .getAsJsonObject("variables").getAsJsonObject("input");
            String answer;
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer = "{\"errors\":[{\"message\":\"Invalid auth token\"}]}";
            } else {
                String key = input.get("projectKey").getAsString();
                int appId = appIds.computeIfAbsent(key, k -> appIds.size() + 1);
                int appTypeId = appTypeIds.computeIfAbsent(input.get("moduleKey").getAsString(), k -> appTypeIds.size() + 1);
                int issues = input.getAsJsonArray("issues").size();
                String status = issues > 0 ? "FAILED" : "PASSED";
                System.out.println("Scan of " + key + " (" + input.get("projectName").getAsString() + "): "
                        + issues + " issues, quality gate " + status + "; branch " + input.get("scmBranch")
                        + ", pull request " + input.get("pullRequestId") + ", commit " + input.get("scmCommit"));
                JsonObject result = new JsonObject();
                result.addProperty("appId", appId);
                result.addProperty("appTypeId", appTypeId);
                result.addProperty("checkpointStatus", status);
                answer = "{\"data\":{\"submitScan\":" + result + "}}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Falcon server stand-in listening on http://localhost:" + args[0]);
    }
}
