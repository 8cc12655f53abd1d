// Stand-in for Facebook Audience Network's AdError (the real library is not served from Maven
// Central): the error type of AdListener.onError; the stand-in never fails, so none is created.
package com.facebook.ads;

/**
 * No error code or message here.
 */
public class AdError {
}
