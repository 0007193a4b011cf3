/*
 * Binds one share channel entry, made of a title and an icon resource, to a grid cell's icon,
 * title and label views. The views are looked up once in initViews and reused on every bind. The
 * extra label is shown only for the entry whose title equals the localized game store string.
 */
package app.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ItemBinder;
import cn.m4399.operate.ResUtils;

class ShareItemHolder extends ItemBinder<ShareItemHolder.ShareItem> {
    private ImageView icon;
    private TextView title;
    private TextView label;

    @Override
    protected void initViews(View view) {
        // The cell layout must contain all three ids; a missing view would leave its field null
        // and make bind fail.
        icon = (ImageView) view.findViewById(ResUtils.id("m4399_ope_share_item_iv"));
        title = (TextView) view.findViewById(ResUtils.id("m4399_ope_share_item_tv"));
        label = (TextView) view.findViewById(ResUtils.id("m4399_ope_share_item_tv_label"));
    }

    @Override
    protected void bind(int position, ShareItem data) {
        icon.setImageResource(data.iconRes);
        title.setText(data.title);
        // The check compares the title text with the resolved game store string, so only items
        // built from that same string show the label. Every other channel hides it with GONE,
        // which also frees its space.
        label.setVisibility(data.title.equals(ResUtils.getString(
                ResUtils.string("m4399_ope_share_game_store"))) ? View.VISIBLE : View.GONE);
    }

    /**
     * Plain value pair; the share dialog matches clicks by comparing title against the same
     * resolved strings.
     */
    static class ShareItem {
        String title;
        int iconRes;

        ShareItem(String title, int iconRes) {
            this.title = title;
            this.iconRes = iconRes;
        }
    }
}
