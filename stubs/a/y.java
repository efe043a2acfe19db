// Stand-in for OkHttp's ResponseBody (obfuscated name y): the bytes of a response.
package a;

import java.nio.charset.StandardCharsets;

public final class y {
    private final byte[] bytes;

    y(byte[] bytes) {
        this.bytes = bytes;
    }

    // string(): the body as UTF-8 text.
    public String d() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
