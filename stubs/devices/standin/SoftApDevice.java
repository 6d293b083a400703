package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for an ESP Wi-Fi device in access point (soft-AP) mode, answering on loopback where the device answers
 * on its own access point: POST /provision with the home network and cloud settings (JSON, from the gateway,
 * standin.Gateware) is kept in config and answered with the device's MAC; it then joins that network.
 */
public class SoftApDevice
{
    public final String mac;
    public JSONObject config;
    private HttpServer server;

    public SoftApDevice(String mac)
    {
        this.mac = mac;
    }

    /** Listens on a free port of 127.0.0.1. */
    public SoftApDevice start() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/provision", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            byte[] answer;
            try {
                config = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
                answer = new JSONObject().put("mac", mac).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return this;
    }

    public String baseUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }
}
