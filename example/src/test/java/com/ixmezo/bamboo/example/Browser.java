/*
 * Runs a WebHost over the given services on a loopback port and sends it GET, URL-encoded POST and
 * multipart POST requests, returning each response with its body as a string. Every path is
 * appended to the base address fixed in the constructor. The default HttpClient follows no
 * redirects, so tests see 302 responses and follow them through follow when they choose.
 */
package com.ixmezo.bamboo.example;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Starts the web host with the given services and talks to it as a browser does, without
 * following redirects.
 */
class Browser
{
    final WebHost host;
    private final String base;
    private final HttpClient client = HttpClient.newHttpClient();

    Browser(List<Object> services) throws Exception
    {
        host = new WebHost(services);
        // The value start(0) returns is used as the port in every request URI.
        base = "http://127.0.0.1:" + host.start(0);
    }

    HttpResponse<String> get(String path) throws Exception
    {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> post(String path, Map<String, String> fields) throws Exception
    {
        // Keys and values are URL-encoded as UTF-8 and joined with '&', so a field "a b" with
        // value "x&y" becomes a+b=x%26y; the field order follows the map's iteration order.
        String form = fields.entrySet().stream().map(field -> URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        return send(path, "application/x-www-form-urlencoded", form);
    }

    /**
     * Posts the fields as multipart form data with one file, as the task editor's form does.
     */
    HttpResponse<String> postWithFile(String path, Map<String, String> fields, String fileField, String fileContent) throws Exception
    {
        StringBuilder body = new StringBuilder();
        // Each field becomes a part opened by --XX with CRLF line ends; the file part below always
        // carries the file name key.pem and is followed by the closing --XX-- delimiter.
        fields.forEach((name, value) -> body.append("--XX\r\nContent-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n").append(value).append("\r\n"));
        body.append("--XX\r\nContent-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"key.pem\"\r\n\r\n").append(fileContent).append("\r\n--XX--\r\n");
        return send(path, "multipart/form-data; boundary=XX", body.toString());
    }

    private HttpResponse<String> send(String path, String contentType, String body) throws Exception
    {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Follows the redirect a response gave.
     */
    HttpResponse<String> follow(HttpResponse<String> response) throws Exception
    {
        // Removing the base leaves a path that get prefixes again, so base + "/x?id=1" becomes
        // "/x?id=1"; a response without Location makes orElseThrow throw NoSuchElementException.
        return get(response.headers().firstValue("Location").orElseThrow().replace(base, ""));
    }
}
