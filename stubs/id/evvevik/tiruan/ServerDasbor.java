/*
 * TIRUAN (stand-in): server dasbor mitra untuk tes dan Mulai, bukan server sebenarnya.
 * Server HTTP statis kecil yang melayani isi sebuah folder (mis. stubs/dasbor) di port yang
 * diberikan (0: port bebas), hanya di loopback. "/x" dilayani dari berkas x, x.html, atau
 * x/index.html; selain itu 404.
 */
package id.evvevik.tiruan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ServerDasbor {
    private final Path akar;
    private final HttpServer server;

    public ServerDasbor(Path folder, int port) throws IOException {
        akar = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::layani);
        server.start();
    }

    /** Alamat dasar, seperti yang disimpan Setelan: http://host:port */
    public String alamat() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort();
    }

    public void berhenti() { server.stop(0); }

    private void layani(HttpExchange x) throws IOException {
        Path f = akar.resolve(x.getRequestURI().getPath().substring(1)).normalize();
        if (Files.isDirectory(f)) f = f.resolve("index.html");
        else if (!Files.exists(f)) f = Paths.get(f + ".html");
        byte[] isi = f.startsWith(akar) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
        String nama = f.getFileName().toString();
        x.getResponseHeaders().set("Content-Type", nama.endsWith(".html") ? "text/html; charset=utf-8"
                : nama.endsWith(".png") ? "image/png" : "application/json");
        x.sendResponseHeaders(isi == null ? 404 : 200, isi == null ? -1 : isi.length);
        if (isi != null) x.getResponseBody().write(isi);
        x.close();
    }
}
