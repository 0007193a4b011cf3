/*
 * Turns a list of coupon entries into ViewPager pages, one page per entry in insertion order.
 * Callers fill it through addCoupon before handing it to a pager. instantiateItem then inflates
 * the page layout, attaches it to the container and fills its text fields and badge through
 * bindCoupon. The page view is itself the key object returned to the pager, so isViewFromObject is
 * an identity check and destroyItem just removes that view. CouponItem copies its fields out of a
 * JSON object with opt getters, so absent keys read as empty strings or 0.
 */
package app.coupon;

import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.ResUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CouponPagerAdapter extends PagerAdapter
{
    private final List<CouponItem> coupons = new ArrayList<>();

    private void bindCoupon(CouponItem data, View view)
    {
        TextView quota = (TextView) view.findViewById(ResUtils.id("m4399_ope_id_tv_coupon_quota"));
        TextView name = (TextView) view.findViewById(ResUtils.id("m4399_ope_id_tv_coupon_name"));
        TextView des = (TextView) view.findViewById(ResUtils.id("m4399_ope_id_tv_coupon_desc"));
        TextView marketFlag = (TextView) view.findViewById(ResUtils.id("m4399_ope_new_coupon_icon"));

        quota.setText(String.valueOf(data.quota));
        name.setText(Html.fromHtml(data.title));
        des.setText(data.description);

        // An icon_type of 0, including a missing key, hides the badge; 1 selects the exclusive
        // background and any other value, such as 2, selects the VIP one.
        if (data.iconType == 0)
        {
            marketFlag.setVisibility(View.GONE);
        } else
        {
            marketFlag.setText(data.iconTitle);
            int bg = data.iconType == 1 ?
                    ResUtils.drawable("m4399_ope_coupon_shape_icon_available_exclusive")
                    : ResUtils.drawable("m4399_ope_coupon_shape_icon_available_vip");
            marketFlag.setBackgroundResource(bg);
        }
    }

    public void addCoupon(CouponItem coupon)
    {
        coupons.add(coupon);
    }

    @Override
    public int getCount()
    {
        return coupons.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o)
    {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // Inflated with attachToRoot false so the container gets the view only once, through the
        // explicit addView below.
        View view = inflater.inflate(
                ResUtils.layout("m4399_ope_vip_coupon_adapter"),
                container,
                false);
        container.addView(view);

        bindCoupon(coupons.get(position), view);

        return view;
    }

    static class CouponItem
    {
        private final String title;
        private final int quota;
        private final String description;
        private final int iconType;
        private final String iconTitle;

        public CouponItem(JSONObject json)
        {
            title = json.optString("name");
            quota = json.optInt("quota");
            description = json.optString("desc");
            iconType = json.optInt("icon_type");
            iconTitle = json.optString("icon_title");
        }
    }
}
