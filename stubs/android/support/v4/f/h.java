// Stand-in for the support library's Pair (obfuscated name h): fields a (first) and b (second),
// made by a(x, y). android.support.v4.util.Pair extends it, so both names are one object.
package android.support.v4.f;

public class h<F, S> {
    public final F a;
    public final S b;

    public h(F a, S b) {
        this.a = a;
        this.b = b;
    }

    public static <A, B> h<A, B> a(A a, B b) {
        return new h<A, B>(a, b);
    }
}
