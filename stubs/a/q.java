// Stand-in for OkHttp's HttpUrl (obfuscated name q): an http or https URL.
package a;

import java.net.MalformedURLException;
import java.net.URL;

public final class q {
    final URL url;

    private q(URL url) {
        this.url = url;
    }

    // parse(url): null when the text is not an http or https URL.
    public static q d(String url) {
        try {
            URL parsed = new URL(url);
            if (parsed.getProtocol().equals("http") || parsed.getProtocol().equals("https")) {
                return new q(parsed);
            }
        } catch (MalformedURLException e) {
        }
        return null;
    }
}
