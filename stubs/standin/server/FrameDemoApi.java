/*
 * Stand-in: the servers the frame demo (com.pingan.frame.MainActivity) talks to, under /frame:
 * the action (any other path; its result as JSON, or ?form=text, xml, or des: 3DES-ECB with the
 * session's key, then zlib-compressed, with the plain length in the ucLength header), a file to
 * download (/frame/files/NAME), an image (/frame/image.png) and an upload (/frame/upload) that
 * keeps the file and answers with its download address.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Routes each /frame request by its path. An upload is kept in a shared in-memory map under a
 * numbered name and answered with its download address. The image path draws a fresh 64×64 PNG and
 * counts the fetch. A files path returns the stored bytes, or an empty 404, and draws one named
 * JPEG on its first request. Any other path goes to action, which echoes the query, form and
 * JSON-body fields. Any exception becomes a 500 with the exception's text, and stored files live
 * only as long as this process.
 */
public final class FrameDemoApi {
    private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private static final AtomicInteger uploads = new AtomicInteger();
    private static final AtomicInteger imageRequests = new AtomicInteger();

    private FrameDemoApi() {
    }

    /** How many times the image was fetched. */
    public static int imageRequests() {
        return imageRequests.get();
    }

    public static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/frame/upload")) {
                String name = "upload" + uploads.incrementAndGet() + ".png";
                files.put(name, LocalServer.body(ex));
                LocalServer.reply(ex, 200, "application/json", new JSONObject().put("code", 0)
                        .put("downloadUrl", LocalServer.BASE + "/frame/files/" + name).toString());
            } else if (path.equals("/frame/image.png")) {
                imageRequests.incrementAndGet();
                LocalServer.reply(ex, 200, "image/png", image("png", 64, 64));
            } else if (path.startsWith("/frame/files/")) {
                String name = path.substring("/frame/files/".length());
                if (name.equals("localredad2012070-3.jpg")) {
                    files.computeIfAbsent(name, n -> image("jpg", 320, 240));
                }
                byte[] file = files.get(name);
                LocalServer.reply(ex, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
            } else {
                action(ex, path);
            }
        } catch (Exception e) {
            LocalServer.reply(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** The action's result: code, msg, the path, and what the request sent (query, form or JSON body). */
    private static void action(HttpExchange ex, String path) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> params = LocalServer.params(ex);
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("code", "0");
        result.put("msg", "ok");
        result.put("path", path);
        if (type != null && type.startsWith("application/json")) {
            JSONObject body = new JSONObject(new String(LocalServer.body(ex), StandardCharsets.UTF_8));
            for (String key : (Iterable<String>) body::keys) {
                result.put(key, body.get(key));
            }
        }
        String form = params.remove("form");
        String session = params.remove("session");
        result.putAll(params);
        String json = new JSONObject(result).toString();
        if ("text".equals(form)) {
            LocalServer.reply(ex, 200, "text/plain", "code=0;msg=ok;path=" + path);
        } else if ("xml".equals(form)) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
            for (Map.Entry<String, Object> e : result.entrySet()) {
                xml.append('<').append(e.getKey()).append('>').append(escape(String.valueOf(e.getValue())))
                        .append("</").append(e.getKey()).append('>');
            }
            LocalServer.reply(ex, 200, "text/xml", xml.append("</response>").toString());
        } else if ("des".equals(form)) {
            StringBuilder key = new StringBuilder(session == null ? "" : session);
            while (key.length() < 24) {
                key.append('0');
            }
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.substring(0, 24).getBytes(StandardCharsets.UTF_8), "DESede"));
            byte[] plain = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
            Deflater deflater = new Deflater();
            deflater.setInput(plain);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                out.write(buf, 0, deflater.deflate(buf));
            }
            ex.getResponseHeaders().set("ucLength", String.valueOf(plain.length));
            LocalServer.reply(ex, 200, "application/octet-stream", out.toByteArray());
        } else {
            LocalServer.reply(ex, 200, "application/json", json);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A small picture: a colour gradient, in that format. */
    private static byte[] image(String format, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                img.setRGB(x, y, new Color(x * 255 / width, y * 255 / height, 160).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format.equals("jpg") ? "jpeg" : format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
