package com.velbevik.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.velbevik.handler.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The profile calls as UserApi makes them, against a local stand-in of the profile service.
 */
@RunWith(RobolectricTestRunner.class)
public class UserApiTest {

    private HttpServer server;
    private final List<String> requests = new ArrayList<String>();
    private final List<JSONObject> bodies = new ArrayList<JSONObject>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " key=" + exchange.getRequestHeaders().getFirst("X-API-KEY")
                    + " token=" + exchange.getRequestHeaders().getFirst("user-auth-token"));
            String body = read(exchange.getRequestBody());
            try {
                bodies.add(body.isEmpty() ? null : new JSONObject(body));
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
            boolean auth = exchange.getRequestURI().getPath().endsWith("/user/auth");
            byte[] answer = (auth ? "{\"auth_data\":{\"uuid\":\"u-1\",\"user_auth_token\":\"t-1\"}}" : "{\"guides\":[]}").getBytes("UTF-8");
            exchange.sendResponseHeaders(auth ? 201 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        UserApi.apiBaseUrl = "http://localhost:" + server.getAddress().getPort() + "/api/v1";
    }

    @After
    public void stopServer() {
        UserApi.apiBaseUrl = "https://prod-profile.travel-app.example/api/v1";
        server.stop(0);
    }

    @Test
    public void logsInThenFetchesTheGuidesWithTheAnsweredToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        HttpResponse<String> login = UserApi.authenticate("a@b.example", "secret", context);
        JSONObject auth = new JSONObject(login.body).getJSONObject("auth_data");
        HttpResponse<String> guides = UserApi.fetchGuides(auth.getString("user_auth_token"), auth.getString("uuid"), context);

        assertEquals(201, login.statusCode);
        assertEquals("POST /api/v1/user/auth key=YOUR_API_KEY token=null", requests.get(0));
        JSONObject sent = bodies.get(0);
        assertEquals("a@b.example", sent.getJSONObject("auth_request").getString("email"));
        assertEquals("secret", sent.getJSONObject("auth_request").getString("password"));
        assertEquals("android", sent.getJSONObject("device").getString("platform"));

        assertEquals("GET /api/v1/user/guides key=YOUR_API_KEY token=t-1", requests.get(1));
        assertTrue(guides.isSuccessful());
        assertEquals(0, new JSONObject(guides.body).getJSONArray("guides").length());
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
