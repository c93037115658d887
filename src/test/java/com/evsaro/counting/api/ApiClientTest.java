/*
 * Tests how ApiClient turns requests into HTTP calls and replies into response objects. The server
 * is a JDK HttpServer on a free loopback port. Its handler records the latest request's method,
 * path, query and body in fields. It answers with `reply` and `status`, or with `loginReply` and
 * `loginStatus` for /Login when `loginReply` is set. ApiClient.serviceUrl is a static pointed at
 * that server before each test and restored after it. Requests run either synchronously through
 * ApiRequestTask or asynchronously through ApiService.
 */
package com.evsaro.counting.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.AppDriver;
import com.evsaro.counting.api.model.BaseRequestModel;
import com.evsaro.counting.api.model.ChangePasswordRequest;
import com.evsaro.counting.api.model.LoginRequest;
import com.evsaro.counting.api.model.SubscriptionPurchaseRequest;
import com.evsaro.counting.data.model.BaseResponse;
import com.evsaro.counting.data.model.DeviceCountResponse;
import com.evsaro.counting.data.model.PlanInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiClientTest {

    private HttpServer server;
    private String savedUrl;
    /**
     * This status applies to every path except /Login while `loginReply` is set.
     */
    private int status = 200;
    private String reply;
    // when set, the reply to a Login request (with loginStatus)
    private String loginReply;
    private int loginStatus = 200;
    /**
     * The server's handler overwrites these on each request, so after several requests they
     * describe only the last one.
     */
    private String method, path, query, body;
    /**
     * `result` and `error` hold whatever the most recent callback was handed.
     */
    private BaseResponse result;
    private Throwable error;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            // The `\A` delimiter makes the whole body one token; an empty body yields no token,
            // hence the empty string.
            Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            body = in.hasNext() ? in.next() : "";
            // The login override applies only to the exact path /Login, so other requests in the
            // same test still get `reply`.
            boolean login = loginReply != null && path.equals("/Login");
            byte[] out = (login ? loginReply : reply).getBytes("UTF-8");
            // The content length is the UTF-8 byte count, not the character count, so non-ASCII
            // replies are not cut short.
            exchange.sendResponseHeaders(login ? loginStatus : status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        // The previous URL is kept because serviceUrl is static and would otherwise leak into
        // later tests.
        savedUrl = ApiClient.serviceUrl;
        ApiClient.serviceUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        ApiClient.serviceUrl = savedUrl;
        server.stop(0);
    }

    /** Runs the request the way ApiService does, through ApiRequestTask, and keeps what its callback gets. */
    private void send(BaseRequestModel request) {
        RequestWrapper wrapper = new RequestWrapper(request);
        wrapper.callback = (res, err) -> { result = res; error = err; };
        ApiRequestTask task = new ApiRequestTask(wrapper);
        // Calling both task steps directly on the test thread skips the AsyncTask executor, so the
        // callback has already run when `send` returns.
        task.onPostExecute(task.doInBackground(new ApiClient[]{new ApiClient()}));
    }

    @Test
    public void getRequestSendsItsKeyFieldsAsQueryParameters() {
        reply = "{\"HasError\":false,\"NumberOfDevices\":2,\"Value\":\"token-1\"}";
        send(new LoginRequest("ann", "secret", "app-1", "device-1"));

        assertEquals("GET", method);
        assertEquals("/Login", path);
        // The query parameters are compared as sets, so the test does not depend on their order.
        assertEquals(new HashSet<>(Arrays.asList("user=ann", "pwd=secret", "appInfo=app-1", "deviceInfo=device-1")),
                new HashSet<>(Arrays.asList(query.split("&"))));
        DeviceCountResponse response = (DeviceCountResponse) result;
        assertEquals("token-1", response.Value);
        assertEquals(2, response.NumberOfDevices);
    }

    /**
     * The reply arrives wrapped in a member named after the method plus `Result`. The test expects
     * the PlanInfo inside it, and the request fields serialized as JSON in the POST body.
     */
    @Test
    public void postReplyIsUnwrappedFromItsResultMember() {
        reply = "{\"SubscriptionTypeHasBeenPurchasedV4Result\":{\"HasError\":false,\"Name\":\"Pro\",\"NumberOfDays\":30}}";
        send(new SubscriptionPurchaseRequest("tok", "2024-01-01", 30, 9.5, "", "Pro", "order-7", "9.50", ""));

        assertEquals("POST", method);
        assertEquals("/SubscriptionTypeHasBeenPurchasedV4", path);
        assertTrue(body, body.contains("\"purchaseId\":\"order-7\"") && body.contains("\"sessionToken\":\"tok\""));
        PlanInfo plan = (PlanInfo) result;
        assertEquals("Pro", plan.Name);
        assertEquals(30, plan.NumberOfDays);
    }

    @Test
    public void non200ReplyBecomesAnIOException() {
        status = 500;
        reply = "server down";
        send(new LoginRequest("ann", "secret", "app-1", "device-1"));

        assertNull(result);
        assertTrue(error instanceof IOException);
        assertTrue(error.getMessage(), error.getMessage().contains("HTTP code: 500"));
    }

    /**
     * The reply is missing its closing brace, so parsing fails. No log line may contain the token
     * from the unparsed text.
     */
    @Test
    public void unparsableReplyIsLoggedByItsSizeOnly() {
        reply = "{\"HasError\":false,\"Value\":\"token-1\"";
        send(new LoginRequest("ann", "secret", "app-1", "device-1"));

        assertNull(result);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("token-1"));
        }
    }

    /**
     * The change-password reply reports an expired session, which makes ApiService try to log in
     * again. When that login gets HTTP 500 the caller receives an IOException. When the login is
     * refused, the caller gets the original expired-session reply with no error, and the stored
     * sessionId is left unchanged.
     */
    @Test
    public void failedSessionRenewalHandsTheCallerTheExpiredSession() throws Exception {
        // Ann's session has expired; logging in again fails, once on a server error, once refused.
        MainActivity.currentUser = new JSONObject().put("email", "ann").put("password", "secret").put("sessionId", "old");
        // ApiService is given a bare Activity, since the test config replaces the app's
        // Application with the plain one.
        ApiService service = new ApiService(Robolectric.setupActivity(Activity.class));
        reply = "{\"HasError\":true,\"ErrorCode\":1,\"Error\":\"Session expired.\"}";
        loginStatus = 500;
        loginReply = "server down";
        changePassword(service);
        assertTrue(error instanceof IOException);

        loginStatus = 200;
        loginReply = "{\"HasError\":true,\"ErrorCode\":3,\"Error\":\"Wrong user name or password.\"}";
        changePassword(service);
        assertNull(error);
        assertEquals("Session expired.", result.Error);
        assertEquals("old", MainActivity.currentUser.getString("sessionId"));
    }

    private void changePassword(ApiService service) throws Exception {
        // A one-element array lets the callback lambda set a flag that the test thread can then
        // poll.
        final boolean[] done = {false};
        service.execute(new RequestWrapper(new ChangePasswordRequest("old", "secret", "secret2")), (res, err) -> {
            result = res;
            error = err;
            done[0] = true;
        });
        // ApiService reports back asynchronously, so the test waits for the callback before the
        // caller reads `result` or `error`.
        AppDriver.waitFor(() -> done[0]);
    }
}
