/*
 * Stand-in for a listener type of China Telecom's one-key login SDK (see AccountAuth): a click on
 * one of the views the app registered on the login page, with the page's handler.
 */
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

public interface OnViewClickListener {
    void onClick(View view, UiHandler handler);
}
