/*
 * Tests HttpUrlLoaderFactory, the Glide image loader, against an in-process HTTP server. The
 * server records each request's Authorization header and answers with the same body, using status
 * 200 for /image.png and 404 for any other path. The test builds a loader from the factory, whose
 * HttpExecutor simply runs the Apache client, and asks it for one fetcher per JsonUrlModel. It
 * then checks the bytes read, the header sent, the fetcher id, and that a 404 makes loadData throw
 * IOException.
 */
package se.lanteno.dynapp.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.LazyHeaders;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.HttpExecutor;

/** Glide's loader for URL images fetches the image with the model's headers, and fails on an error status. */
@RunWith(RobolectricTestRunner.class)
public class HttpUrlLoaderFactoryTest {

    private HttpServer server;
    private String authSeen;
    private String base;

    @Before
    public void startServer() throws IOException {
        // A server on this machine's loopback address, on a free port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The root context handles every path.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The header is kept in a field so the test thread can check it after the fetch.
                authSeen = exchange.getRequestHeaders().getFirst("Authorization");
                byte[] body = "image-bytes".getBytes("UTF-8");
                // Only /image.png gets status 200. The body is sent in both cases, so only the
                // status tells success from failure.
                int status = exchange.getRequestURI().getPath().equals("/image.png") ? 200 : 404;
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // The URL uses localhost with the port chosen when the server bound.
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void fetchesImageWithHeadersAndFailsOnErrorStatus() throws Exception {
        // The factory's requests go through this executor, which calls the client directly. It
        // wraps IOException in an unchecked exception because the overridden execute declares no
        // checked exceptions.
        HttpUrlLoaderFactory factory = new HttpUrlLoaderFactory(new HttpExecutor() {
            @Override
            public HttpResponse execute(HttpClient client, HttpUriRequest request) {
                try {
                    return client.execute(request);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        LazyHeaders headers = new LazyHeaders.Builder().addHeader("Authorization", "Bearer abc").build();
        // The headers travel on the model, so the fetcher sends them with its request.
        DataFetcher<InputStream> fetcher = factory.build(RuntimeEnvironment.getApplication(), null)
                .getResourceFetcher(new JsonUrlModel(base + "/image.png", headers, null), 100, 100);

        InputStream in = fetcher.loadData(Priority.NORMAL);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1 at the end of the stream.
        for (int c = in.read(); c != -1; c = in.read()) {
            read.write(c);
        }
        fetcher.cleanup();
        assertEquals("image-bytes", read.toString("UTF-8"));
        assertEquals("Bearer abc", authSeen);
        // The fetcher's id equals the model's URL.
        assertEquals(base + "/image.png", fetcher.getId());

        DataFetcher<InputStream> missing = factory.build(RuntimeEnvironment.getApplication(), null)
                .getResourceFetcher(new JsonUrlModel(base + "/missing.png", headers, null), 100, 100);
        try {
            missing.loadData(Priority.NORMAL);
            // This line is reached only if loadData returned normally for the 404.
            fail("A 404 must fail the fetch");
        } catch (IOException expected) {
        }
        factory.teardown();
    }
}
