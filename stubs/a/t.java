// Stand-in for OkHttp's OkHttpClient (obfuscated name t): the timeouts its calls use.
package a;

public class t {
    final int connectTimeoutMillis = 10000;
    final int readTimeoutMillis = 10000;
}
