/*
 * Checks HttpUtil against an in-process HttpServer that stalls only the first request and answers
 * 404 only on /missing.
 */
package xtqm.code.server.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import xtqm.code.server.vo.Result;
import xtqm.code.server.vo.SystemConstrantEnum;

/** HttpUtil: a request that times out is sent again, and a status other than 200 is a failure. */
public class HttpUtilTest {

    @Test
    public void timedOutRequestIsSentAgainAndOtherStatusesFail() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the retried request be served while the first handler is still
        // asleep; the default executor would queue it behind that sleep.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            if (calls.incrementAndGet() == 1) {
                try {
                    // 1500 ms outlasts the 1000 passed as HttpPost's last argument, so the first
                    // attempt times out.
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = "{\"code\":20000}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders("/missing".equals(exchange.getRequestURI().getPath()) ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Result posted = HttpUtil.HttpPost(base + "/flowMonitor", "token", "A1_0123456789ABCDEF", Collections.singletonMap("appId", "A1"), "1000");
            assertEquals(0, posted.getCode());
            assertEquals("{\"code\":20000}", posted.getData());
            // There are two calls: the stalled one and the retry that got the 200.
            assertEquals(2, calls.get());

            Result missing = HttpUtil.HttpGet(base + "/missing", "token", "A1_0123456789ABCDEF", "k", "1000");
            assertEquals(SystemConstrantEnum.FAIL.getCode(), missing.getCode());
            // A non-200 status comes back as FAIL, with the status itself as the data.
            assertEquals(404, missing.getData());
        } finally {
            server.stop(0);
        }
    }
}
