// Stand-in for OkHttp's Response (obfuscated name x): holds the body (field g) of a call.
package a;

public final class x {
    public final y g;

    x(y body) {
        this.g = body;
    }
}
