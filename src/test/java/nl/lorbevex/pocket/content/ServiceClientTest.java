package nl.lorbevex.pocket.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import nl.lorbevex.pocket.PocketTestSupport;
import nl.lorbevex.pocket.net.HttpGet;
import nl.lorbevex.pocket.net.HttpPost;
import nl.lorbevex.pocket.net.PocketServiceClient;

@RunWith(RobolectricTestRunner.class)
public class ServiceClientTest {

    @Test
    public void getRetriesOn500PostDoesNotAndHeadersCarryKeyAndToken() throws Exception {
        final List<String[]> calls = new ArrayList<String[]>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            calls.add(new String[] {exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("KEY"),
                    exchange.getRequestHeaders().getFirst("TOKEN")});
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        ConnectivityManager cm = (ConnectivityManager) PocketTestSupport.context()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Uri uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/x");
        try {
            assertEquals(500, new PocketServiceClient("k", "t", cm).execute(new HttpGet(uri)).getResponseCode());
            assertEquals(5, calls.size());
            assertEquals("k", calls.get(0)[1]);
            assertEquals("t", calls.get(0)[2]);
            assertEquals(500, new PocketServiceClient("k", null, cm)
                    .execute(new HttpPost(uri, "text/plain", "")).getResponseCode());
            assertEquals(6, calls.size());
            assertEquals("POST", calls.get(5)[0]);
            assertNull(calls.get(5)[2]);
            try {
                new PocketServiceClient(null, "t", cm).execute(new HttpGet(uri));
                fail();
            } catch (IllegalStateException expected) {
                assertEquals(6, calls.size());
            }
        } finally {
            server.stop(0);
        }
    }
}
