/*
 * Runs HttpJob threads against local servers and checks the Message each posts to a main-thread
 * Handler. Every reply carries the job's code and path; what is HTTP_SUCCESS with a result or
 * HTTP_ERROR with an error and detail. Server bodies in the form ret=..,size=..,data=.. are
 * parsed, and the tests cover a bad ret, a size mismatch, a missing ret, a refused connection and
 * empty fields.
 */
package util.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpJobTest {
    private static final String HOST = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":";

    private static Message run(String address, String data, String type) throws Exception {
        // A one-slot array lets the anonymous Handler pass its Message out.
        final Message[] got = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles the original once handleMessage returns.
                got[0] = Message.obtain(msg);
            }
        };
        HttpJob job = new HttpJob(7, address, "/api", data, type, handler);
        job.start();
        // Waits up to 30 s for the job, then idles the looper so the posted Message is handled.
        job.join(30000);
        idleMainLooper();
        assertEquals(7, got[0].getData().getInt("code"));
        assertEquals("/api", got[0].getData().getString("url"));
        return got[0];
    }

    /** A server that answers every request with the given reply. */
    private static Message runAgainst(String reply, String data) throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            return run(HOST + server.getAddress().getPort(), data, "post");
        } finally {
            // stop(0) shuts the server at once, even when the job failed.
            server.stop(0);
        }
    }

    @Test
    public void postAndGetAgainstTheGameServerSucceed() throws Exception {
        GameServer server = new GameServer(0);
        try {
            for (String type : new String[] { "post", "get" }) {
                // The game server echoes the data, so hello comes back for both post and get.
                Message msg = run(HOST + server.getPort(), "hello", type);
                assertEquals(HttpJob.HTTP_SUCCESS, msg.what);
                assertEquals("hello", msg.getData().getString("result"));
            }
        } finally {
            server.stop();
        }
    }

    private static void assertError(Message msg, String error, String detail) {
        Bundle data = msg.getData();
        assertEquals(HttpJob.HTTP_ERROR, msg.what);
        assertEquals(error, data.getString("error"));
        assertEquals(detail, data.getString("msg"));
    }

    @Test
    public void errorBranches() throws Exception {
        // size=4 fits data full, so only ret=3 fails: error ret with the data as detail.
        assertError(runAgainst("ret=3,size=4,data=full", "x"), "ret", "full");
        // size=9 against three bytes fails as size error with the whole body as detail.
        assertError(runAgainst("ret=1,size=9,data=abc", "x"), "size error", "ret=1,size=9,data=abc");
        assertError(runAgainst("res=1,size=3,data=abc", "x"), "no_ret", "res=1,size=3,data=abc");
        // Nothing listens on port 1, so the connection fails as Network Error.
        Message down = run(HOST + "1", "x", "post");
        assertEquals(HttpJob.HTTP_ERROR, down.what);
        assertEquals("Network Error", down.getData().getString("error"));
    }

    @Test
    public void anEmptySizeAndDataTakeTheRequestsOwn() throws Exception {
        // With ret=1 and size and data empty, the result is the request's own data, here mine.
        Message msg = runAgainst("ret=1,size=,data=", "mine");
        assertEquals(HttpJob.HTTP_SUCCESS, msg.what);
        assertEquals("mine", msg.getData().getString("result"));
    }
}
