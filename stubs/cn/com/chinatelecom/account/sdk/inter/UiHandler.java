/*
 * Stand-in for the login page handler of China Telecom's one-key login SDK (see AccountAuth): the
 * app finds the page's views through it, and lets the paused login go on.
 */
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

public interface UiHandler {
    View findViewById(int id);

    void continueExecution();
}
