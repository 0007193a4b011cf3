/*
 * Binds one JSON item into a list row. initViews looks up the icon, corner mark and title views
 * once, and bind fills them for each position.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.network.NetworkImageView;

import org.json.JSONObject;

class VipUpgradeItemHolder extends ItemBinder<JSONObject> {
    private NetworkImageView icon;
    private TextView corner;
    private TextView title;

    @Override
    protected void initViews(View view) {
        icon = (NetworkImageView) view.findViewById(ResUtils.id("m4399_ope_vip_upgrade_item_thumbnail"));
        corner = (TextView) view.findViewById(ResUtils.id("m4399_ope_vip_upgrade_item_tv_corner"));
        title = (TextView) view.findViewById(ResUtils.id("m4399_ope_vip_upgrade_item_tv_desc"));
    }

    @Override
    protected void bind(int position, JSONObject item) {
        icon.loadImageWithFilters(item.optString("icon"));
        // optString returns an empty string for a missing or empty key, so either case hides the
        // corner badge.
        if (TextUtils.isEmpty(item.optString("corner_mark"))) {
            corner.setVisibility(View.GONE);
        } else {
            corner.setText(item.optString("corner_mark"));
        }

        title.setText(item.optString("title"));
    }
}
