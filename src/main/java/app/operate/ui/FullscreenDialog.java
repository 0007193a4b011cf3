/*
 * Base for full-screen, non-cancelable dialogs that show subclass content in a frame with a close
 * button above it. initView is final, so each subclass gets the same order: setupContent fills the
 * container first, then the close button is wired to onCloseClicked.
 */
package app.operate.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import app.ui.BaseDialog;
import cn.m4399.operate.ResUtils;

public abstract class FullscreenDialog extends BaseDialog {
    public FullscreenDialog(Context context) {
        super(context, new BaseDialog.DialogBuilder()
                .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .layout(ResUtils.layoutId("m4399_ope_fullscreen_dialog"))
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .cancelable(false));
    }

    @Override
    protected void initData() {
        // nothing to do
    }

    @Override
    protected final void initView() {
        FrameLayout container = findViewById(ResUtils.viewId("m4399_ope_id_fl_container"));
        setupContent(container);

        ImageButton btnClose = findViewById(ResUtils.viewId(""));
        // Brought to front after setupContent so the views a subclass added to the container
        // cannot cover the button.
        btnClose.bringToFront();
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });
    }

    /**
     * 设置弹框主内容
     *
     * @param container 弹框主内容区域
     */
    protected abstract void setupContent(FrameLayout container);

    /**
     * 关闭按钮点击回调
     */
    protected abstract void onCloseClicked();
}
