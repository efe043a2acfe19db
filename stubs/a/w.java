// Stand-in for OkHttp's Request (obfuscated name w) and its Builder (w.a_2): a GET of a URL.
package a;

public final class w {
    final q url;

    private w(q url) {
        this.url = url;
    }

    public static class a_2 {
        private q url;

        // url(url)
        public a_2 a(q url) {
            this.url = url;
            return this;
        }

        // build()
        public w a() {
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new w(url);
        }
    }
}
