package modelhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test-side stand-in for the model host https://models.example/. A JDK HttpServer on this
 * machine's loopback serves the files of one folder (a Range request gets 206 with its
 * Content-Range), and an https handler points models.example at it. holdAfter makes the next
 * response wait after that many bytes until release, then drop the connection, so a download can
 * be stopped part way.
 */
public final class ModelHost implements AutoCloseable {
   private static final String PORT = "modelhost.port";
   public final File root;
   public final HttpServer server;
   public final CountDownLatch release = new CountDownLatch(1);
   public volatile long holdAfter = -1;

   public ModelHost(File root) throws IOException {
      this.root = root;
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", this::serve);
      server.start();
      System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
      // One handler serves the whole JVM, whichever class loader made this host.
      if (System.getProperties().putIfAbsent("modelhost.handler", "installed") == null) {
         URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
               // Only models.example is served; any other https host fails as unknown, and
               // protocols other than https keep the JDK's own handlers.
               if (!"models.example".equals(url.getHost())) throw new UnknownHostException(url.getHost());
               String host = InetAddress.getLoopbackAddress().getHostAddress();
               return new URL("http", host, Integer.getInteger(PORT), url.getFile()).openConnection();
            }
         } : null);
      }
   }

   private void serve(HttpExchange exchange) throws IOException {
      File file = new File(root, exchange.getRequestURI().getPath());
      if (!file.isFile()) {
         exchange.sendResponseHeaders(404, -1);
         exchange.close();
         return;
      }
      long length = file.length();
      long start = 0;
      String range = exchange.getRequestHeaders().getFirst("Range");
      if (range != null && range.startsWith("bytes=")) {
         // Only the first number of the Range is read, so the body always runs to the end of the
         // file, while standard HTTP serves just the requested span.
         start = Long.parseLong(range.substring(6, range.indexOf('-')));
         exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
         exchange.sendResponseHeaders(206, length - start);
      } else {
         exchange.sendResponseHeaders(200, length);
      }
      long hold = holdAfter;
      holdAfter = -1;
      try (RandomAccessFile input = new RandomAccessFile(file, "r"); OutputStream output = exchange.getResponseBody()) {
         input.seek(start);
         byte[] buffer = new byte[65536];
         long sent = 0;
         for (int read; (read = input.read(buffer, 0, sent < hold ? (int) Math.min(buffer.length, hold - sent) : buffer.length)) > 0; ) {
            output.write(buffer, 0, read);
            sent += read;
            if (sent == hold) {
               output.flush();
               release.await(20, TimeUnit.SECONDS);
               // A handler that throws makes the server drop the connection.
               throw new IOException("connection dropped");
            }
         }
      } catch (InterruptedException stopped) {
         Thread.currentThread().interrupt();
      }
      exchange.close();
   }

   @Override
   public void close() {
      release.countDown();
      server.stop(0);
   }
}
