/*
 * Stand-in for the network path to Open-Meteo, which no machine here reaches: a JDK protocol
 * handler for https, named by -Djava.protocol.handler.pkgs=openmeteo. Open-Meteo's two hosts are
 * answered in this process by openmeteo.OpenMeteo; any other host is unknown.
 */
package openmeteo.https;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import openmeteo.OpenMeteo;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) {
        return new Connection(url);
    }

    private static final class Connection extends HttpURLConnection {

        private OpenMeteo.Answer answer;

        Connection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            if (answer != null) return;
            // Only host, path and query decide the answer; the request method, headers, body and
            // timeouts change nothing, unlike a real connection.
            answer = OpenMeteo.answer(url.getHost(), url.getPath(), url.getQuery());
            if (answer == null) throw new UnknownHostException(url.getHost());
            connected = true;
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return answer.status;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (getResponseCode() >= 400) throw new IOException("Server returned HTTP response code: " + answer.status + " for URL: " + url);
            return body();
        }

        @Override
        public InputStream getErrorStream() {
            return answer != null && answer.status >= 400 ? body() : null;
        }

        private InputStream body() {
            return new ByteArrayInputStream(answer.body.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void disconnect() {}

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
