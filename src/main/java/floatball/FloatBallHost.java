/*
 * Gives the edge snapper what it needs from the floating ball: position, size and screen bounds, a
 * message queue for posting frame callbacks, and hooks for events passed on to listeners.
 */
package floatball;

import android.content.Context;

interface FloatBallHost {
    int getSize();

    boolean post(Runnable run);

    int getPosY();

    int getPosX();

    boolean postDelayed(Runnable run, long delay);

    boolean removeCallbacks(Runnable run);

    void moveBy(int dx, int dy);

    void notifyAction(Context context, boolean floatViewForHide);

    Context getContext();

    void onHide();

    void onPress();

    void setAnimating(boolean b);

    void setSizeMode(int width);

    void onRelease();

    void onClick();

    void notifyPosition(int x, int y);

    int getScreenHeight();

    int getScreenWidth();
}
