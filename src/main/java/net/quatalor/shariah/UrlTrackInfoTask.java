/*
 * Derives the status page address from the stream URL and downloads the start of the page on a
 * worker thread. It then parses the first seven comma fields into a ShoutcastInfo. doInBackground
 * stores the URL and a code in fields that onPostExecute reads afterwards on the main thread.
 */
package net.quatalor.shariah;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page, 7.html at the stream host's root. Its body holds
 * one line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * (the song title may itself hold commas).
 * <p>
 * On the main thread the callback gets onFetchSuccess with the info, or, on failure, onError with
 * the stream URL and a code and then onFetchSuccess(null): -1 when the page is not in that form
 * (e.g. an HTML page), -3 when the server answers with an HTTP error status, -2 when it cannot be
 * reached or read.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface FetchCallback {
        void onError(String failedUrl, int code);

        void onFetchSuccess(ShoutcastInfo info);
    }

    /**
     * Reading stops once this many bytes are buffered. Because the check comes before each
     * 4096-byte read, up to 4095 bytes more can arrive.
     */
    private static final int MAX_PAGE_BYTES = 16384;

    private final FetchCallback callback;
    private String url;
    private int errorCode;

    public UrlTrackInfoTask(FetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // Keeps protocol, host and port but drops path and query. A stream on port 8000 at
            // /stream gives /7.html on port 8000. An absent port stays -1, the protocol's default.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast serves the status page, not the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A status of 400 or above gives -3 without reading the body. getResponseCode can
            // itself throw, which lands in the -2 branch.
            if (connection.getResponseCode() >= 400) {
                errorCode = -3;
                return null;
            }
            ShoutcastInfo info = parse(read(connection.getInputStream()));
            // A page that was read but does not parse gives -1.
            if (info == null) {
                errorCode = -1;
            }
            return info;
        } catch (IOException e) {
            // Also covers a malformed stream URL, since MalformedURLException is an IOException.
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, whether the page parsed, failed to parse or could not be
                // read.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(url, errorCode);
        }
        callback.onFetchSuccess(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The status line, taken from inside the page's body element when it has one; null when the
     * text is not that line.
     */
    private static ShoutcastInfo parse(String page) {
        String text = page;
        // Searching a lower-cased copy lets both <BODY> and <body> match.
        String lower = page.toLowerCase();
        int body = lower.indexOf("<body");
        if (body != -1) {
            int start = lower.indexOf('>', body) + 1;
            int end = lower.indexOf("</body>", start);
            // Without a closing tag, the text runs to the end of the page.
            text = page.substring(start, end != -1 ? end : page.length());
        }
        // The limit of 7 keeps later commas inside the title: "5,1,9,100,3,128,A, B" yields the
        // title "A, B".
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Whitespace around each number is trimmed. A non-numeric field, such as text from
                // an HTML page, rejects the whole line.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The arguments follow the line's order, which is the constructor's parameter order, not
        // the order of ShoutcastInfo's fields.
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
    }
}
