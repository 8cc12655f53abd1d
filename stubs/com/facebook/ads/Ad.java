// Stand-in for Facebook Audience Network's Ad (the real library is not served from Maven
// Central): marker type passed to AdListener callbacks.
package com.facebook.ads;

public interface Ad {
}
