// Stand-in for OkHttp's RealCall (obfuscated name v): runs the request with HttpURLConnection.
package a;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class v {
    private final t client;
    private final w request;

    public v(t client, w request, boolean forWebSocket) {
        this.client = client;
        this.request = request;
    }

    // execute(): the response, whatever its status code; throws only when the exchange fails.
    public x a() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.url.url.openConnection();
        try {
            connection.setConnectTimeout(client.connectTimeoutMillis);
            connection.setReadTimeout(client.readTimeoutMillis);
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        body.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            return new x(new y(body.toByteArray()));
        } finally {
            connection.disconnect();
        }
    }
}
