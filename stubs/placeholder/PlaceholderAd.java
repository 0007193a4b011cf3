/*
 * Part of the ad stand-ins (the ad networks and the ad service, which are not rebuilt): what they
 * show in place of a real ad. A solid view with a word on it that counts a tap as a click, with a
 * "Close" control; a full-screen ad plays in a full-screen dialog for a fixed time.
 */
package placeholder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class PlaceholderAd {
    /** How long an ad network takes to answer a request. */
    public static final long LOAD_MS = 300;
    /** How long a placeholder video plays. */
    public static final long PLAY_MS = 2000;

    private static final Handler main = new Handler(Looper.getMainLooper());

    /** Runs the answer to a request on the main thread, once the network has "answered". */
    public static void later(Runnable answer) {
        main.postDelayed(answer, LOAD_MS);
    }

    public static View view(Context context, String word, int color, final Runnable onClick, final Runnable onClose) {
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(color);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick.run();
            }
        });
        TextView text = new TextView(context);
        text.setText(word);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        frame.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(context);
        close.setText("Close");
        close.setTextColor(Color.BLACK);
        close.setBackgroundColor(Color.LTGRAY);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose.run();
            }
        });
        frame.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return frame;
    }

    /**
     * Shows a full-screen ad: onShow at once (if given), onEnd when it has played for playMs (if onEnd is
     * given and it is not closed before), onClose when its Close control is tapped.
     */
    public static void play(Context context, String word, long playMs, Runnable onShow, final Runnable onEnd,
                            Runnable onClick, final Runnable onClose) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        if (!(context instanceof Activity)) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        dialog.setCancelable(false);
        dialog.setContentView(view(context, word, Color.rgb(0x1a, 0x23, 0x7e), onClick, new Runnable() {
            @Override
            public void run() {
                if (onEnd != null) {
                    main.removeCallbacks(onEnd);
                }
                dialog.dismiss();
                onClose.run();
            }
        }));
        dialog.show();
        if (onShow != null) {
            onShow.run();
        }
        if (onEnd != null) {
            main.postDelayed(onEnd, playMs);
        }
    }
}
