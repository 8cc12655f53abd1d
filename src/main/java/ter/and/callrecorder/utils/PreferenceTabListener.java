package ter.and.callrecorder.utils;

/**
 * Held by MainContentFragment for the Settings tabs. The tabs are driven by SlidingTabLayout, so
 * nothing calls a member of this class.
 */
public class PreferenceTabListener {
}
