// Stand-in for the support library's Pair under its public name (first, second, create); the same
// object as the obfuscated android.support.v4.f.h (fields a, b), which callers cast it to.
package android.support.v4.util;

import android.support.v4.f.h;

public class Pair<F, S> extends h<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        super(first, second);
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> create(A a, B b) {
        return new Pair<A, B>(a, b);
    }
}
