/*
 * Adapts a list of items to an AbsListView whose row views come from an ItemBinder class created
 * by reflection, with an optional filter that disables rows that do not match. Checked state lives
 * in the list view; getView reads it back to mark the row's container as selected, and the filter
 * drives both row appearance through isEnabled and which items selectMatching may pick.
 */
package cn.m4399.operate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

public class ItemListAdapter<M> extends BaseAdapter {
    private final AbsListView listView;
    private final List<M> items;
    private final Class<? extends ItemBinder<M>> viewClass;
    private final int layoutRes;

    /**
     * When null, every item is enabled.
     */
    private Callback<M> filter;

    public ItemListAdapter(AbsListView listView, List<M> items,
                           Class<? extends ItemBinder<M>> iVClass, int itemViewRes) {
        this.listView = listView;
        this.items = items;
        this.viewClass = iVClass;
        this.layoutRes = itemViewRes;
    }

    public void setCheckedPosition(int position) {
        listView.setItemChecked(position, true);
        notifyDataSetChanged();
    }

    /**
     * Checks only the first item that passes both the filter and the given test, then stops;
     * unlike setCheckedPosition it does not call notifyDataSetChanged.
     */
    public void selectMatching(Callback<M> check) {
        for (int pos = 0; pos < items.size(); pos++) {
            M data = items.get(pos);
            boolean valid = filter == null || filter.check(data);
            // Select on demand.
            if (valid && check.check(data)) {
                listView.setItemChecked(pos, true);
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public M getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an item's id changes when items shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemBinder<M> viewHolder = null;

        // A fresh binder inflates a new row; a recycled view is reused only if its tag is an
        // instance of viewClass, otherwise nothing is bound to it.
        if (convertView == null) {
            viewHolder = ReflectUtils.newInstance(viewClass);
            if (viewHolder != null) {
                convertView = viewHolder.inflate(layoutRes);
            }
        } else {
            Object result = convertView.getTag();
            if (viewClass.isInstance(result)) {
                viewHolder = viewClass.cast(result);
            }
        }

        if (viewHolder != null) {
            // Rows rejected by the filter are shown at 80% opacity and disabled.
            convertView.setAlpha(isEnabled(position) ? 1.0f : 0.8f);
            convertView.setEnabled(isEnabled(position));
            // Single choice for ListView with choice mode "CHOICE_MODE_SINGLE".
            boolean selected = ((AbsListView) parent).getCheckedItemPosition() == position;

            View container = convertView.findViewById(ResUtils.getId("m4399_item_view_container"));
            if (container != null) {
                container.setSelected(selected);
            }

            viewHolder.bind(position, getItem(position));
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return filter == null || filter.check(getItem(position));
    }
}
