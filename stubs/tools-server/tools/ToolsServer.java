// Stand-in for the tools server (ip.php and ispeasy.php), which can't be had here. It serves
// HTTPS on 127.0.0.1:443 with the key store named by javax.net.ssl.keyStore.
package tools;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.net.ssl.SSLContext;

public class ToolsServer {

    /** Starts the server; each range is a line "CIDR ISP name". */
    public static HttpsServer start(List<String> ranges) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/tools/ip.php", exchange ->
                answer(exchange, "ip", caller(exchange).getHostAddress()));
        server.createContext("/tools/ispeasy.php", exchange ->
                answer(exchange, "isp", ispOf(caller(exchange), ranges)));
        server.start();
        return server;
    }

    private static InetAddress caller(HttpExchange exchange) {
        return exchange.getRemoteAddress().getAddress();
    }

    // the name of the first range that holds the address, or "unknown"
    static String ispOf(InetAddress address, List<String> ranges) throws IOException {
        byte[] bytes = address.getAddress();
        for (String line : ranges) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length < 2) continue;
            String[] cidr = parts[0].split("/");
            byte[] network = InetAddress.getByName(cidr[0]).getAddress();
            if (network.length != bytes.length) continue;
            int shift = bytes.length * 8 - Integer.parseInt(cidr[1]);
            if (new BigInteger(1, network).shiftRight(shift).equals(new BigInteger(1, bytes).shiftRight(shift))) {
                return parts[1];
            }
        }
        return "unknown";
    }

    private static void answer(HttpExchange exchange, String field, String value) throws IOException {
        String json = "{\"" + field + "\": \"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start(Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "stubs/isp-ranges.txt")));
        System.out.println("tools server on https://127.0.0.1:443/tools/ (ip.php, ispeasy.php)");
    }
}
