package com.obmevan.falcon.scan.core.scan;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obmevan.falcon.scan.core.dto.ScanContext;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FalconCodeAnalysis {
    private static final String MUTATION = "mutation($input: ScanInput!) { submitScan(input: $input) { appId appTypeId checkpointStatus } }";
    /**
     * String.matches must cover the whole file name, so "A.java" and "x.c" count while "notes.txt"
     * and "A.java.bak" do not.
     */
    private static final String SOURCE_FILE = ".*\\.(java|kt|js|ts|py|c|cpp|cs|go)";
    /**
     * Only lines strictly longer count: a 120-character line passes and a 121-character one is
     * reported.
     */
    private static final int MAX_LINE_LENGTH = 120;
    private final ScanContext scanContext;
    private final Gson gson = new Gson();

    public FalconCodeAnalysis(ScanContext scanContext) {
        this.scanContext = scanContext;
    }

    public void analyze(File sourceDirectory) throws IOException, InterruptedException {
        Path root = sourceDirectory.toPath();
        List<Path> files;
        // The walk stream holds open directory handles, so it is closed here before any file is
        // read.
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().matches(SOURCE_FILE))
                    .collect(Collectors.toList());
        }
        List<Map<String, Object>> issues = new ArrayList<>();
        for (Path file : files) {
            // \R splits on any line break (\n, \r\n, \r); split drops trailing empty strings, so a
            // final newline adds no extra line.
            String[] lines = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).split("\\R");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].contains("TODO") || lines[i].contains("FIXME")) {
                    // i + 1 turns the array index into a 1-based line number.
                    issues.add(issue(root, file, i + 1, "todo", "Resolve the TODO or FIXME"));
                }
                if (lines[i].length() > MAX_LINE_LENGTH) {
                    issues.add(issue(root, file, i + 1, "line-length", "Line is longer than " + MAX_LINE_LENGTH + " characters"));
                }
            }
        }
        // The context's logger must be set, or this call fails before anything is submitted.
        scanContext.getLogger().log("Found " + issues.size() + " issues in " + files.size() + " files", "INFO");
        submit(issues);
    }

    private Map<String, Object> issue(Path root, Path file, int line, String rule, String message) {
        // The path is made relative to the scanned root, e.g. root /src and file /src/a/B.kt give
        // "a/B.kt".
        return Map.of("file", root.relativize(file).toString(), "line", line, "rule", rule, "message", message);
    }

    private void submit(List<Map<String, Object>> issues) throws IOException, InterruptedException {
        String projectKey = scanContext.getProjectKey();
        String projectName = scanContext.getProjectName();
        // A HashMap is used because branch, pull request and commit may be null, which Map.of
        // would reject.
        Map<String, Object> input = new HashMap<>();
        input.put("orgId", scanContext.getOrgId());
        input.put("moduleKey", scanContext.getModuleKey());
        input.put("projectKey", projectKey);
        // An empty or missing project name falls back to the project key.
        input.put("projectName", projectName == null || projectName.isEmpty() ? projectKey : projectName);
        input.put("scmBranch", scanContext.getScmBranch());
        input.put("pullRequestId", scanContext.getPullRequestId());
        input.put("scmCommit", scanContext.getScmCommit());
        input.put("issues", issues);
        // The body has the GraphQL shape {"query": MUTATION, "variables": {"input": {...}}}.
        String body = gson.toJson(Map.of("query", MUTATION, "variables", Map.of("input", input)));

        // The service URL is taken as the complete endpoint; nothing is appended to it.
        HttpRequest request = HttpRequest.newBuilder(URI.create(scanContext.getServiceURL()))
                .header("Authorization", "Bearer " + scanContext.getSecurityToken())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // GraphQL errors can arrive with status 200, so this check alone is not enough and the
        // errors array is tested below.
        if (response.statusCode() != 200) {
            throw new IOException("Falcon server answered " + response.statusCode() + ": " + response.body());
        }
        JsonObject answer = gson.fromJson(response.body(), JsonObject.class);
        if (answer.has("errors")) {
            // Only the first error's message is carried in the exception.
            throw new IOException(answer.getAsJsonArray("errors").get(0).getAsJsonObject().get("message").getAsString());
        }
        JsonObject result = answer.getAsJsonObject("data").getAsJsonObject("submitScan");
        // getAsString also turns numeric ids into text, so an appId of 1 is stored as "1".
        for (String key : List.of("appId", "appTypeId", "checkpointStatus")) {
            scanContext.getConfig().put(key, result.get(key).getAsString());
        }
    }
}
