/*
 * Base for list item binders. inflate builds the item view, has the subclass find its child views,
 * and tags the view with the binder itself.
 */
package cn.m4399.operate;

import android.view.View;

public abstract class ItemBinder<M> {

    /**
     * 初始化列表项视图
     */
    protected abstract void initViews(View contentView);

    /**
     * 绑定每个列表项
     */
    protected abstract void bind(int position, M model);

    public View inflate(int layout) {
        View contentView = AppContext.inflateLayout(layout);
        initViews(contentView);
        contentView.setTag(this);
        return contentView;
    }
}
