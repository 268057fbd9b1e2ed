package com.calvilia.vehicle.net;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;

/**
 * HTTP client of every Retrofit adapter. The platform keeps the login in a session cookie, so
 * all clients share one cookie store: a login through one adapter authenticates the others, and
 * the captcha and SMS steps stay in one session.
 */
public class ApiClient extends UrlConnectionClient {

    private static final CookieManager cookieManager = new CookieManager();

    /**
     * Adds the stored cookies to the request and stores those the reply sets, whatever its status.
     */
    @Override
    public Response execute(Request request) throws IOException {
        URI uri = URI.create(request.getUrl());
        List<Header> headers = new ArrayList<>(request.getHeaders());
        Map<String, List<String>> cookies = cookieManager.get(uri, new HashMap<String, List<String>>());
        for (Map.Entry<String, List<String>> entry : cookies.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                headers.add(new Header(entry.getKey(), join(entry.getValue())));
            }
        }
        Response response = super.execute(new Request(request.getMethod(), request.getUrl(), headers,
                request.getBody()));

        Map<String, List<String>> responseHeaders = new HashMap<>();
        for (Header header : response.getHeaders()) {
            // The status line comes as a header without a name.
            if (header.getName() == null) continue;
            List<String> values = responseHeaders.get(header.getName());
            if (values == null) {
                values = new ArrayList<>();
                responseHeaders.put(header.getName(), values);
            }
            values.add(header.getValue());
        }
        cookieManager.put(uri, responseHeaders);
        return response;
    }

    private static String join(List<String> cookies) {
        StringBuilder sb = new StringBuilder();
        for (String cookie : cookies) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(cookie);
        }
        return sb.toString();
    }
}
