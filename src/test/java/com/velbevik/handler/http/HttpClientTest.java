/*
 * Checks the HTTP client's request variants against a real local server. Setup starts a JDK
 * HttpServer on a free port. Its single handler records each request's method, Content-Type,
 * X-App-Dict header and body. It answers every path with the same small JSON and the status held
 * in answerCode. Each test calls one client entry point, then checks what the server recorded and
 * the response object; the server is stopped after each test.
 */
package com.velbevik.handler.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private HttpServer server;
    private String baseUrl;
    /**
     * The four lists fill in step, one entry per request, so equal indexes describe the same
     * request, and index 0 is the first.
     */
    private final List<String> methods = new ArrayList<String>();
    private final List<String> contentTypes = new ArrayList<String>();
    private final List<String> dictHeaders = new ArrayList<String>();
    private final List<String> bodies = new ArrayList<String>();
    /**
     * A test sets this before its request to change the status the handler answers with.
     */
    private int answerCode = 200;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into baseUrl once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            methods.add(exchange.getRequestMethod());
            contentTypes.add(exchange.getRequestHeaders().getFirst("Content-Type"));
            dictHeaders.add(exchange.getRequestHeaders().getFirst("X-App-Dict"));
            bodies.add(read(exchange.getRequestBody()));
            // The answer length is sent with the headers, so the body written must be exactly
            // these bytes.
            byte[] answer = "{\"id\":7}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answerCode, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        baseUrl = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postsTheMultipartFormWithTheCallersHeaders() {
        MultipartForm form = new MultipartForm();
        // One text part with no file name and no media type.
        form.addPart(MultipartBody.Part.createFormData("suggestion[data_type]", null, RequestBody.create(null, "poi_rating")));
        RequestHeaders headers = new RequestHeaders();
        headers.add("X-App-Prod", "paris|1.0");
        headers.add("X-App-Dict", "ZGljdA==");

        // The multipart send reports success, but the checks below show that it leaves the body
        // null although the server answered JSON.
        HttpResponse<String> response = HttpClient.send(baseUrl + "/suggestions", false, form, headers, null);

        assertTrue(response.isSuccess());
        assertNull(response.body);
        assertEquals("POST", methods.get(0));
        assertTrue(contentTypes.get(0).startsWith("multipart/form-data; boundary="));
        assertEquals("ZGljdA==", dictHeaders.get(0));
        assertTrue(bodies.get(0).contains("name=\"suggestion[data_type]\""));
        assertTrue(bodies.get(0).contains("poi_rating"));
    }

    @Test
    public void headerOnlyRequestIsAnEmptyPost() {
        // With no body the client still posts, sending an empty body; this variant returns the
        // server's status and text.
        HttpResponse<String> response = HttpClient.request(baseUrl + "/verify_user_login", true, null, new HttpHeader("X-App-Dict", "abc"), null);

        assertEquals("POST", methods.get(0));
        assertEquals("abc", dictHeaders.get(0));
        assertEquals("", bodies.get(0));
        assertEquals(200, response.code);
        assertEquals("{\"id\":7}", response.body);
    }

    @Test
    public void textBodyIsPostedAndNoBodyIsAGet() {
        HttpClient.post(baseUrl + "/get_voyage", "ZW5j", null);
        // Text passed to post is sent unchanged in a POST, while execute with a null body gives a
        // GET.
        HttpClient.execute(baseUrl + "/partner_sso", null, null);

        assertEquals("POST", methods.get(0));
        assertEquals("ZW5j", bodies.get(0));
        assertEquals("GET", methods.get(1));
    }

    @Test
    public void jsonBodyGoesWithTheCallersMethod() throws Exception {
        // A 404 answer counts neither as success nor as error.
        answerCode = 404;
        JSONObject headers = new JSONObject();
        headers.put("Authorization", "Basic dG9r");

        HttpResponse<String> response = HttpClient.send(baseUrl + "/v1/guides/3/transports/9", new JSONObject().put("name", "TGV"), headers, true, "PUT", null);

        assertEquals("PUT", methods.get(0));
        assertTrue(contentTypes.get(0).startsWith("application/json"));
        assertEquals("{\"name\":\"TGV\"}", bodies.get(0));
        assertFalse(response.isSuccessful());
        assertFalse(response.isError());
        assertEquals(404, response.statusCode);
    }

    @Test
    public void unreachableServerGivesTheOfflineStatus() {
        // Stopping the server first makes the connection fail, and the client returns a response
        // with the OFFLINE code.
        server.stop(0);

        HttpResponse<String> response = HttpClient.send(baseUrl + "/get_user_voyages_with_transport", "x", null);

        assertTrue(response.isOffline());
        assertTrue(response.isError());
        assertFalse(response.isValid());
        assertEquals(HttpResponse.OFFLINE, response.code);
    }

    /**
     * Copies the stream in chunks of up to 4096 bytes until read returns -1, then decodes the
     * bytes as UTF-8; an empty body gives "".
     */
    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
