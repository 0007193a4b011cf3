/*
 * Shows a themed dialog that lists account items for the user to pick from, with the caller's
 * title and a tip formatted with the number of items. Each row is filled by AuthItemHolder through
 * ItemListAdapter. Tapping a row's login view calls select() on that item and dismisses the
 * dialog. The close icon cancels the dialog instead, so a caller's cancel listener fires;
 * QuickLoginController uses this to report a cancelled login.
 */
package cn.m4399.operate.account;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.AccountItem;
import cn.m4399.operate.ItemBinder;
import cn.m4399.operate.ItemListAdapter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.network.ImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

/**
 * Quick login dialog, used for choosing which account to auth.
 */

class QuickLoginDialog extends AlertDialog {

    private final String title;
    /**
     * Kept as given, not copied, so a row's position indexes straight into the caller's list.
     */
    private final List<AccountItem> items;

    public QuickLoginDialog(Context context, String title, List<AccountItem> items) {
        super(context, ResUtils.style("m4399.Theme.Dialog.Base"));
        this.title = title;
        this.items = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.layout("m4399_ope_quick_auth"));

        // Title and tip
        TextView tvTitle = (TextView) findViewById(ResUtils.id("m4399_ope_id_tv_title"));
        tvTitle.setText(title);
        TextView tvDesc = (TextView) findViewById(ResUtils.id("m4399_ope_id_tv_content"));
        // The tip's format argument is the item count, so three accounts give a tip formatted with
        // 3.
        tvDesc.setText(ResUtils.format(
                ResUtils.string("m4399_ope_account_quick_auth_choice_tip"), items.size()));
        final ListView listView = (ListView) findViewById(ResUtils.id("m4399_ope_id_lv"));

        // Padding at the bottom of the list.
        View footer = new LinearLayout(getContext());
        // Converts 20 dp to pixels for the current screen density; at a density of 2.0 this is 40
        // px of bottom padding.
        footer.setPadding(0, 0, 0, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, getContext().getResources().getDisplayMetrics())
        );
        // The footer is added before setAdapter because older Android versions reject
        // addFooterView once an adapter is set.
        listView.addFooterView(footer);

        // Set list adapter.
        listView.setAdapter(new ItemListAdapter<AccountItem>(listView, items,
                AuthItemHolder.class, ResUtils.layout("m4399_ope_quick_auth_item")) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // The base adapter inflates or reuses the row and binds it through AuthItemHolder;
                // only the click listener is added here.
                View v = super.getView(position, convertView, parent);
                v.findViewById(ResUtils.id("m4399_ope_id_tv_login")).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Uses the position captured for this getView call, so a recycled
                                // row gets a fresh listener for its current item. dismiss() does
                                // not fire the cancel listener, so a choice is not reported as a
                                // cancellation.
                                items.get(position).select();

                                dismiss();
                            }
                        });
                return v;
            }
        });

        // Close
        findViewById(ResUtils.id("m4399_ope_id_iv_close")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // cancel() fires the OnCancelListener and then dismisses, unlike the
                        // dismiss() used after a choice.
                        cancel();
                    }
                });
    }

    private static class AuthItemHolder extends ItemBinder<AccountItem> {
        private NetworkImageView avatar;
        private TextView title;
        private TextView tag;

        @Override
        protected void initViews(View parent) {
            avatar = (NetworkImageView) parent.findViewById(ResUtils.id("m4399_ope_id_img_avatar"));
            title = (TextView) parent.findViewById(ResUtils.id("m4399_ope_id_tv_title"));
            tag = (TextView) parent.findViewById(ResUtils.id("m4399_ope_id_tv_latest_label"));
        }

        @Override
        protected void bind(int position, AccountItem item) {
            ImageLoader.create(3)
                    .setUrl(item.getAvatarUrl())
                    .addHeader("referer", "4399")
                    .setDefaultResId(ResUtils.drawable("m4399_ope_avatar_default"))
                    .setErrorResId(ResUtils.drawable("m4399_ope_avatar_default"))
                    .setFilters(new ImageLoader.DrawableFilter() {
                        @Override
                        public Drawable apply(BitmapDrawable drawable) {
                            // Round avatar
                            Bitmap bitmap = drawable.getBitmap();
                            RoundedBitmapDrawable roundDrawable =
                                    RoundedBitmapDrawableFactory.create(ResUtils.getResources(), bitmap);
                            // A radius equal to the full width is at least half of any side of a
                            // square bitmap, so a 96 px square avatar becomes a circle.
                            roundDrawable.setCornerRadius(bitmap.getWidth());
                            roundDrawable.setAntiAlias(true);
                            roundDrawable.setDither(true);
                            return roundDrawable;
                        }
                    })
                    .applyTo(avatar);
            title.setText(item.getName());
            // Only the first row shows the tag. INVISIBLE rather than GONE keeps its space, so the
            // text lines up in every row.
            tag.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
