// Stand-in for the Facebook SDK.
package com.facebook.share;

public interface Sharer {
    /**
     * Empty here; the Facebook SDK's result also offers getPostId.
     */
    final class Result {
    }
}
