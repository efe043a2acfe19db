// Stand-in for Glide 3's StringSignature (com.bumptech.glide.signature.StringSignature): the string
// key a request would be cached under (there is no cache here).
package com.bumptech.glide.signature;

public class StringSignature {
    public StringSignature(String signature) {
    }
}
