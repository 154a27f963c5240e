/*
 * Stand-in for the tracking and ad server that the library talks to (http://api-st-sb.talveren.net/
 * in sandbox mode). Not the real server: a small JDK HttpServer on 127.0.0.1 for running the example
 * and trying the library here. It needs org.json on the class path:
 *
 *   java -cp <class path with org.json> stubs/StubServer.java PORT
 *
 * POST /v1.0/track      prints each received event (name and data) and answers 200; 400 if the body
 *                       is not JSON.
 * POST /v1.0/adrequest  answers the next of its own creatives, counted in the cstore that the
 *                       request carries back, with the urls of its frame and close button images.
 * GET  /ad/...          the creatives and two solid placeholder PNGs (frame, close button).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    /** Background colour and title of each creative. */
    private static final String[][] CREATIVES = { { "#1565C0", "Creative A" }, { "#2E7D32", "Creative B" } };

    private final int mPort;
    private final byte[] mFrame;
    private final byte[] mButton;

    StubServer(int port) throws IOException {
        mPort = port;
        mFrame = png(64, 64, new Color(0x37474F), null);
        mButton = png(96, 40, new Color(0xC62828), "Close");
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", stub.mPort), 0);
        server.createContext("/v1.0/track", stub::track);
        server.createContext("/v1.0/adrequest", stub::adRequest);
        server.createContext("/ad/", stub::asset);
        server.start();
        System.out.println("StubServer listening on 127.0.0.1:" + stub.mPort);
    }

    private void track(HttpExchange exchange) throws IOException {
        JSONObject batch = readJson(exchange);
        if (batch == null) {
            return;
        }
        JSONArray events = batch.optJSONArray("events");
        for (int i = 0; (events != null) && (i < events.length()); i++) {
            JSONObject event = events.optJSONObject(i);
            System.out.println("track: " + event.optString("name") + " " + event.opt("data"));
        }
        reply(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    private void adRequest(HttpExchange exchange) throws IOException {
        JSONObject request = readJson(exchange);
        if (request == null) {
            return;
        }
        JSONObject meta = request.optJSONObject("meta");
        JSONObject cstore = (meta == null) ? null : meta.optJSONObject("cstore");
        int count = (cstore == null) ? 0 : cstore.optInt("count");
        int next = count % CREATIVES.length;
        String base = "http://127.0.0.1:" + mPort + "/ad/";
        try {
            JSONObject answer = new JSONObject()
                    .put("creative_url", base + "creative" + next + ".html")
                    .put("frame_url", base + "frame.png")
                    .put("button_url", base + "button.png")
                    .put("cstore", new JSONObject().put("count", count + 1));
            System.out.println("adrequest: cstore " + ((cstore == null) ? "none" : cstore) + ", answered creative" + next);
            reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void asset(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/ad/".length());
        if (name.equals("frame.png")) {
            reply(exchange, 200, "image/png", mFrame);
        } else if (name.equals("button.png")) {
            reply(exchange, 200, "image/png", mButton);
        } else {
            for (int i = 0; i < CREATIVES.length; i++) {
                if (name.equals("creative" + i + ".html")) {
                    String html = "<html><body style=\"margin:0;background:" + CREATIVES[i][0] + ";color:#fff;font:32px sans-serif\">"
                            + "<p style=\"padding:24px\">" + CREATIVES[i][1] + "</p></body></html>";
                    reply(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The body as JSON, or null after answering 400 when it is not JSON. */
    private static JSONObject readJson(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            System.out.println(exchange.getRequestURI().getPath() + ": refused a body that is not JSON");
            reply(exchange, 400, "text/plain", "body is not JSON".getBytes(StandardCharsets.UTF_8));
            return null;
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** A solid rectangle, with a word on it when one is given. */
    private static byte[] png(int width, int height, Color color, String word) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        if (word != null) {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
            g.drawString(word, 18, 27);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
