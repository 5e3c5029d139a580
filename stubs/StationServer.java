// Stand-in for the two outside servers the app talks to, which can't be had here: the station
// server behind Settings.stationDataURL and the radio stream server. It serves the files of this
// folder on 127.0.0.1 (stations.json, with ${host} set to the address it was reached at, and the
// stream stream.wav) and prints each request it answers.
// Start from the project's root: java stubs/StationServer.java [port, default 8077]
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StationServer
{
    public static void main(String[] args) throws Exception
    {
        Path folder = Paths.get("stubs").toAbsolutePath();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8077;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            Path file = folder.resolve(path.substring(1)).normalize();
            boolean json = path.endsWith(".json");
            byte[] body = null;

            if (file.startsWith(folder) && Files.isRegularFile(file))
            {
                body = Files.readAllBytes(file);

                if (json)
                    body = new String(body, StandardCharsets.UTF_8).replace("${host}", exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
            }

            System.out.println(exchange.getRequestMethod() + " " + path + " " + (body == null ? 404 : 200));
            exchange.getResponseHeaders().set("Content-Type", json ? "application/json" : "audio/wav");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);

            if (body != null)
                exchange.getResponseBody().write(body);

            exchange.close();
        });

        server.start();
        System.out.println("Station server stand-in on http://127.0.0.1:" + port + "/stations.json");
    }
}
