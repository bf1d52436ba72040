package adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad network's SDK, which this project does not ship: it loads and shows no
 * real ads and talks to no server. A banner or list placement gets a plain placeholder marked as
 * an ad, with its placement name; a rewarded or interstitial placement is logged and reports
 * closed at once.
 */
public final class AdStandIn {
    public static final String TAG = "AdStandIn";

    public interface OnAdClosedListener {
        void onAdClosed();
    }

    private AdStandIn() {}

    /** Puts the placeholder for a banner or list (native) placement into the container. */
    public static void showInline(Context context, String kind, String placement, FrameLayout container) {
        TextView placeholder = new TextView(context);
        placeholder.setText("বিজ্ঞাপন (" + kind + " ad): " + placement);
        placeholder.setTextColor(Color.parseColor("#5D4037"));
        placeholder.setBackgroundColor(Color.parseColor("#FFE9A8"));
        placeholder.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        placeholder.setPadding(pad, pad, pad, pad);
        container.removeAllViews();
        container.addView(placeholder);
        Log.i(TAG, kind + " shown: " + placement);
    }

    /** A rewarded or interstitial placement: nothing to show, so it is closed at once. */
    public static void showFullScreen(String kind, String placement, OnAdClosedListener listener) {
        Log.i(TAG, kind + " shown and closed: " + placement);
        listener.onAdClosed();
    }
}
