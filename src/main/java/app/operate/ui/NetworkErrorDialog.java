/*
 * Builds a dialog shown when the network fails; it cannot be cancelled and offers two buttons. One
 * opens the system Wi-Fi settings when a handler exists. The other opens a help page in a browser,
 * with source and device id query parameters added. Both buttons log a failure to open and leave
 * the dialog in place.
 */
package app.operate.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import app.ui.BaseDialog;
import app.ui.ContentDialog;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.BuildInfo;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;

public class NetworkErrorDialog extends ContentDialog {

    /**
     * Fixes width, layout, title and non-cancelable on the caller's builder before the base dialog
     * is built from it.
     */
    public NetworkErrorDialog(Activity activity, BaseDialog.DialogBuilder builder) {
        super(activity, builder
                .setWidth(ResUtils.getDimension("m4399_ope_dialog_width_304"))
                .setLayout(ResUtils.getLayoutId("m4399_ope_network_error_dialog"))
                .setCancelable(false)
                .setTitle(ResUtils.getStringId("m4399_ope_network_error_dialog_title"))
        );
    }

    @Override
    protected void setupButtons() {
        addButton(ResUtils.getViewId("m4399_id_btn_check_network"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // Checking for a handler first means devices without a Wi-Fi settings screen log
                // an error instead of throwing ActivityNotFoundException.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    Logger.errorAlways("can not open wifi settings");
                }
            }
        });

        addButton(ResUtils.getViewId("m4399_id_btn_enable_permission"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Devices detected as MIUI get their own guide page; all other devices get the
                // common one.
                String url = BuildInfo.isMiui()
                        ? "https://www.help-portal.example/help/abox_guide_miui.html"
                        : "https://www.help-portal.example/help/abox_guide_common.html";
                // appendQueryParameter encodes the values, giving a URL of the form
                // "…html?from=sdk&name=<uuid>".
                url = Uri.parse(url).buildUpon()
                        .appendQueryParameter("from", "sdk")
                        .appendQueryParameter("name", AppUtils.getUuid())
                        .build()
                        .toString();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Here there is no handler check up front; a missing browser is caught and logged.
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.errorAlways("can not open webpage");
                }
            }
        });
    }
}
