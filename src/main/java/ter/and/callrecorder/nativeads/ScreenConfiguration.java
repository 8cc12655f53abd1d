/*
 * Static helpers that report screen and input properties from the current configuration and
 * display. ExitDialogActivity uses getDisplaySizeDp to pick its layout.
 */
package ter.and.callrecorder.nativeads;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

public class ScreenConfiguration {

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean hasSoftControls(Context context) {
        boolean bHasSoftKeys = false;
        // Returns false below Honeycomb and true on API 11 to 13. From Ice Cream Sandwich on, it
        // is true exactly when the device has no permanent menu key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)&&(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH))
                bHasSoftKeys = true;
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                boolean hasHWMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
                bHasSoftKeys = !(hasHWMenuKey );
            }
        }
        return bHasSoftKeys;
    }

    public static boolean isHardwareKeyboardAvailable(Context context) {
        Configuration c = context.getResources().getConfiguration();
        // Any keyboard type other than KEYBOARD_NOKEYS counts, whether or not that keyboard is
        // currently hidden.
        return (c.keyboard != Configuration.KEYBOARD_NOKEYS);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static Point getDisplaySize(Context context) {
        Point p = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        // Older releases lack Display.getSize, so width and height are read separately; both paths
        // give pixels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            p.x = display.getWidth();
            p.y = display.getHeight();
        } else
            display.getSize(p);

        return p;
    }

    public static Point getDisplaySizeDp(Context context) {
        Point p = getDisplaySize(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Compound division truncates toward zero: 1920 px at density 2.625 gives 731.43, which is
        // stored as 731.
        p.x /= density;
        p.y /= density;
        return p;
    }

    public static Point getAvailableDisplaySize(Activity a){
        Window window = a.getWindow();
        Rect rect = new Rect();
        // The visible display frame leaves out areas covered by system windows such as the status
        // bar.
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        Point p = new Point(rect.width(), rect.height());
        return p;
    }

    public static boolean isTablet(Context context) {
        // Size buckets grow in value from small to xlarge, so this is true for large and xlarge
        // screens.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
