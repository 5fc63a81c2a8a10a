/*
 * Starts an HTTP server on a free loopback port, routes each path to a Handler and records the
 * method, path, headers and body of every request before the handler answers, so tests can check
 * what a client sent. Register handlers with on, build urls with url, read received, hits or last
 * afterwards, and stop the server with close.
 */
package com.lanvenix.http;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * An HTTP server on 127.0.0.1 for the tests, recording every request it receives.
 */
public final class TestServer implements AutoCloseable {

  public interface Handler {
    void handle(HttpExchange exchange) throws Exception;
  }

  public static final class Received {
    public final String method;
    public final String path;
    public final Headers headers;
    public final String body;

    Received(HttpExchange exchange, String body) {
      this.method = exchange.getRequestMethod();
      this.path = exchange.getRequestURI().getPath();
      this.headers = exchange.getRequestHeaders();
      this.body = body;
    }
  }

  public final List<Received> received = new CopyOnWriteArrayList<>();

  private final HttpServer server;

  public TestServer() throws IOException {
    // Port 0 lets the system pick a free port, which url and port read back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A thread pool lets each exchange run on its own thread, so a slow handler does not hold up
    // other requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  public TestServer on(String path, Handler handler) {
    server.createContext(path, exchange -> {
      // The body is read before the handler runs and is decoded as ISO-8859-1, which maps each
      // byte to one char, so a test can recover the raw bytes, as the UTF-8 PUT test does.
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
      received.add(new Received(exchange, body));
      try {
        handler.handle(exchange);
      } catch (Exception e) {
        // A failing handler is only printed; the finally block still closes the exchange so the
        // client's connection ends.
        e.printStackTrace();
      } finally {
        exchange.close();
      }
    });
    return this;
  }

  /** A handler that answers with the status, the body and header name/value pairs. */
  public static Handler answer(int status, String body, String... headers) {
    return exchange -> send(exchange, status, body.getBytes(StandardCharsets.UTF_8), headers);
  }

  public static void send(HttpExchange exchange, int status, byte[] body, String... headers)
      throws IOException {
    // The varargs alternate name and value, so the loop steps by two.
    for (int i = 0; i < headers.length; i += 2) {
      exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
    }
    // A length of -1 tells the server that no body follows, which an empty answer such as a 204
    // needs.
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public int hits(String path) {
    int count = 0;
    for (Received r : received) {
      if (r.path.equals(path)) {
        count++;
      }
    }
    return count;
  }

  public Received last() {
    return received.get(received.size() - 1);
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
