// Stand-in for the support library's Pair (android.support.v4.util.Pair, in support-compat): two
// values, first and second, made by create(a, b).
package android.support.v4.util;

public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> create(A a, B b) {
        return new Pair<A, B>(a, b);
    }
}
