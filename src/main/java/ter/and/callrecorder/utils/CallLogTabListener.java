package ter.and.callrecorder.utils;

/**
 * Held by MainContentFragment for the Recorded files tabs. The tabs are driven by
 * SlidingTabLayout, so nothing calls a member of this class.
 */
public class CallLogTabListener {
}
