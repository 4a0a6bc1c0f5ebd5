/*
 * Stand-in: the TXT download page (txt_download_url) that DownLoadTXTActivity shows in its
 * WebView: a short page with the download link.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public final class TxtApi {
    static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>TXT</title></head>"
            + "<body><h1>TXT</h1><p><a href=\"https://download.example/patxt.apk\">下载 TXT</a></p></body></html>";

    private TxtApi() {
    }

    public static void handle(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) {
            LocalServer.reply(ex, 405, "text/plain", "");
            return;
        }
        LocalServer.reply(ex, 200, "text/html; charset=utf-8", PAGE);
    }
}
