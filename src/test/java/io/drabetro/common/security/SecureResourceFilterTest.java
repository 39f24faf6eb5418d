/*
 * Runs the filter in an embedded Jetty server in front of a servlet that only prints passed, and
 * checks its decisions against data seeded into Redis through the same connection factory the
 * server's listener sets up. The static server and Redis data are shared by every test, so start
 * must run first. The call helper sends one request with a tenant_id header and an optional form
 * body, and returns the status code and body as one string.
 */
package io.drabetro.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lambdaworks.redis.api.sync.RedisCommands;

import io.drabetro.common.db.RedisContextListener;
import io.drabetro.common.util.AuthUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.EnumSet;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Needs Redis at REDIS_MASTER:REDIS_PORT, as the README's test command sets them.
public class SecureResourceFilterTest {

    private static Server server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the server pick a free port; call reads the real one back through getURI.
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        // The listener sets up the connection factory before the seeding below uses it.
        context.addEventListener(new RedisContextListener());
        context.addFilter(SecureResourceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        // A reply of exactly "200 passed" shows the filter let the request reach this servlet.
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                res.getWriter().print("passed");
            }
        }), "/*");
        server.setHandler(context);
        server.start();

        // Seeds a client hash holding its secret and name, a permission set for tenant-a holding
        // that client, and a token hash tying the token to tenant-a and the client.
        RedisCommands<String, String> redis = RedisContextListener.getFactoryInstance().getConnection().sync();
        redis.hset("test-client", "SECRET", "s3cret");
        redis.hset("test-client", "NAME", "Test Client");
        redis.sadd("TENANT_PERMISSIONS_tenant-a", "test-client");
        redis.hset("test-token", "TENANT_ID", "tenant-a");
        redis.hset("test-token", "CLIENT_ID", "test-client");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String call(String path, String tenant, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) server.getURI().resolve(path).toURL().openConnection();
        http.setRequestProperty("tenant_id", tenant);
        if (form != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = http.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        int code = http.getResponseCode();
        // getInputStream throws for error statuses, so replies from 400 up are read from the error
        // stream instead.
        InputStream in = code < 400 ? http.getInputStream() : http.getErrorStream();
        // The \A delimiter makes the whole body one token, giving results such as "400 " followed
        // by the error text.
        return code + " " + new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    private static String tokenRequest(String secret, String tenant) throws Exception {
        return call("/access_token", tenant,
                "grant_type=client_credentials&client_id=test-client&client_secret=" + secret);
    }

    @Test
    public void tokenRequestNeedsTheSecretAndATenantPermission() throws Exception {
        assertEquals("200 passed", tokenRequest("s3cret", "tenant-a"));
        String wrongSecret = tokenRequest("wrong", "tenant-a");
        // A wrong secret is rejected with 400, invalid_request and the client description.
        assertTrue(wrongSecret, wrongSecret.startsWith("400 ") && wrongSecret.contains("invalid_request")
                && wrongSecret.contains(SecureResourceFilter.INVALID_CLIENT_DESCRIPTION));
        // tenant-b has no permission set holding test-client, so a correct secret still fails.
        String otherTenant = tokenRequest("s3cret", "tenant-b");
        assertTrue(otherTenant, otherTenant.startsWith("400 ")
                && otherTenant.contains(SecureResourceFilter.INVALID_TENANT_DESCRIPTION));
    }

    @Test
    public void resourceRequestNeedsATokenOfTheTenant() throws Exception {
        assertEquals("200 passed", call("/client?access_token=test-token", "tenant-a", null));
        // A valid token used under another tenant gets 401, while a missing token gets 400.
        assertTrue(call("/client?access_token=test-token", "tenant-b", null).startsWith("401 "));
        assertTrue(call("/client", "tenant-a", null).startsWith("400 "));
        assertEquals("200 passed", call("/api-docs", "tenant-a", null));
        // Only the bare api-docs path passes without a token; a path that merely ends in api-docs
        // still needs one.
        assertTrue(call("/client/api-docs", "tenant-a", null).startsWith("400 "));
    }

    @Test
    public void aLostConnectionIsShutDownAndMadeAgain() throws Exception {
        // Closing the shared connection makes the next request fail with the unavailable message,
        // after which no lettuce thread may remain and the following request must pass again on a
        // new connection.
        RedisContextListener.getFactoryInstance().getConnection().close();
        assertTrue(call("/client?access_token=test-token", "tenant-a", null).contains("Token Server Not Available"));
        assertEquals(0, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("lettuce")).count());
        assertEquals("200 passed", call("/client?access_token=test-token", "tenant-a", null));
    }

    @Test
    public void clientNameIsReadThroughTheToken() {
        assertEquals("Test Client", AuthUtil.getClientName("test-token"));
        // The name is reached through the token's client id; an unknown token gives an empty
        // string.
        assertEquals("", AuthUtil.getClientName("no-such-token"));
    }
}
