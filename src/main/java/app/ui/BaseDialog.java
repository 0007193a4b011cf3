package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.TextView;

import cn.m4399.operate.ResUtils;

/**
 * The SDK's dialog: the builder's layout as content, sized, themed and animated as the builder
 * says. Subclasses fill it in two steps, a view step and a data step, each known under several
 * hook names; all of them run once, in onCreate, after the layout is set.
 */
public class BaseDialog extends Dialog {
    protected final DialogBuilder builder;

    public BaseDialog(Context context, DialogBuilder builder) {
        super(context, builder.theme != 0 ? builder.theme : ResUtils.style("m4399.Theme.Dialog.Base"));
        this.builder = builder;
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (builder.layout != 0) {
            setContentView(builder.layout);
        }
        initWindow();
        onContentSet();
        initView();
        initViews();
        setupViews();
        onInitView();
        bindClickListeners();
        initButtons();
        initData();
        bindData();
        bindContent();
        initContent();
        prepareContent();
    }

    /** Runs after the layout is set and before the hooks; for the base classes of this package. */
    void onContentSet() {
    }

    protected void initWindow() {
        setupWindow();
    }

    protected void setupWindow() {
        applyWindowDefaults();
    }

    /** The builder's width (full screen: the whole window), animation and a clear background. */
    protected void applyWindowDefaults() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (builder.fullScreen) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            window.setLayout(builder.width != 0 ? builder.width : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (builder.animation != 0) {
            window.setWindowAnimations(builder.animation);
        }
    }

    protected void setupLayout() {
        applyWindowDefaults();
    }

    // ---- the view step ----

    protected void initView() {
    }

    protected void initViews() {
    }

    protected void setupViews() {
    }

    protected void onInitView() {
    }

    protected void bindClickListeners() {
    }

    protected void initButtons() {
    }

    // ---- the data step ----

    protected void initData() {
    }

    protected void bindData() {
    }

    protected void bindContent() {
    }

    protected void initContent() {
    }

    protected void prepareContent() {
    }

    /** The title also shows in the layout's title view, when it has one. */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        setText(ResUtils.id("m4399_ope_id_tv_title"), title);
    }

    // ---- views by id ----

    /** Sets the text of the TextView with that id; a missing view is skipped. */
    public void setText(int id, CharSequence text) {
        View view = findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    public void setViewText(int id, CharSequence text) {
        setText(id, text);
    }

    public void setTextById(int id, CharSequence text) {
        setText(id, text);
    }

    public void setTextValue(int id, CharSequence text) {
        setText(id, text);
    }

    public void setButtonText(int id, CharSequence text) {
        setText(id, text);
    }

    public void setOnClick(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public void setClickListener(int id, View.OnClickListener listener) {
        setOnClick(id, listener);
    }

    public void setViewClickListener(int id, View.OnClickListener listener) {
        setOnClick(id, listener);
    }

    public void bindClick(int id, View.OnClickListener listener) {
        setOnClick(id, listener);
    }

    public void setVisible(int id, boolean visible) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setViewVisible(int id, boolean visible) {
        setVisible(id, visible);
    }

    /** Inflates the ViewStub with that id and gives the inflated view. */
    public View inflateStub(int id) {
        return ((ViewStub) findViewById(id)).inflate();
    }

    /** A button of the builder: its text, as text or string id, and its listener. */
    static class Button {
        CharSequence text;
        int textRes;
        DialogInterface.OnClickListener listener;

        Button(CharSequence text, int textRes, DialogInterface.OnClickListener listener) {
            this.text = text;
            this.textRes = textRes;
            this.listener = listener;
        }

        CharSequence text(Context context) {
            return text != null ? text : context.getText(textRes);
        }
    }

    /**
     * What a dialog is made of. Each setter has the names that callers use: short ones such as
     * layout / width / title / positive, and set-prefixed ones. Texts are given as text or as
     * string ids; widths in pixels (or MATCH_PARENT / WRAP_CONTENT).
     */
    public static class DialogBuilder {
        int layout;
        int contentLayout;
        int width;
        int theme;
        int animation;
        int orientation = -1;
        boolean cancelable = true;
        boolean closeable;
        boolean fullScreen;
        boolean skipVisible;
        String url;
        CharSequence title;
        int titleRes;
        CharSequence message;
        int messageRes;
        Button positive;
        Button negative;

        public DialogBuilder layout(int layout) {
            this.layout = layout;
            return this;
        }

        public DialogBuilder setLayout(int layout) {
            return layout(layout);
        }

        public DialogBuilder setLayoutId(int layout) {
            return layout(layout);
        }

        public DialogBuilder setLayoutRes(int layout) {
            return layout(layout);
        }

        /** A layout shown in the content area of a ContentDialog, below its title. */
        public DialogBuilder setContent(int layout) {
            contentLayout = layout;
            return this;
        }

        public DialogBuilder setContentLayout(int layout) {
            return setContent(layout);
        }

        public DialogBuilder width(int width) {
            this.width = width;
            return this;
        }

        public DialogBuilder setWidth(int width) {
            return width(width);
        }

        public DialogBuilder setWidthRes(int dimenRes) {
            return width(ResUtils.dimenPixels(dimenRes));
        }

        public DialogBuilder theme(int theme) {
            this.theme = theme;
            return this;
        }

        public DialogBuilder setTheme(int theme) {
            return theme(theme);
        }

        /** A window animation style. */
        public DialogBuilder animation(int style) {
            animation = style;
            return this;
        }

        public DialogBuilder setAnimation(int style) {
            return animation(style);
        }

        public DialogBuilder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            return cancelable(cancelable);
        }

        /** Shows the close icon, which dismisses the dialog. */
        public DialogBuilder setCloseable(boolean closeable) {
            this.closeable = closeable;
            return this;
        }

        public DialogBuilder fullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
            return this;
        }

        /** The screen orientation that a web dialog asks its activity for; -1 leaves it. */
        public DialogBuilder orientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        /** The page of a web dialog that is given none of its own. */
        public DialogBuilder url(String url) {
            this.url = url;
            return this;
        }

        public DialogBuilder skipVisible(boolean visible) {
            skipVisible = visible;
            return this;
        }

        public DialogBuilder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public DialogBuilder title(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public DialogBuilder setTitle(CharSequence title) {
            return title(title);
        }

        public DialogBuilder setTitle(int titleRes) {
            return title(titleRes);
        }

        public DialogBuilder titleRes(int titleRes) {
            return title(titleRes);
        }

        public DialogBuilder setTitleRes(int titleRes) {
            return title(titleRes);
        }

        public DialogBuilder message(CharSequence message) {
            this.message = message;
            return this;
        }

        public DialogBuilder message(int messageRes) {
            this.messageRes = messageRes;
            return this;
        }

        public DialogBuilder setMessage(CharSequence message) {
            return message(message);
        }

        public DialogBuilder setMessage(int messageRes) {
            return message(messageRes);
        }

        public DialogBuilder content(CharSequence message) {
            return message(message);
        }

        public DialogBuilder contentRes(int messageRes) {
            return message(messageRes);
        }

        public DialogBuilder positive(CharSequence text, DialogInterface.OnClickListener listener) {
            positive = new Button(text, 0, listener);
            return this;
        }

        public DialogBuilder positive(int textRes, DialogInterface.OnClickListener listener) {
            positive = new Button(null, textRes, listener);
            return this;
        }

        public DialogBuilder setPositive(CharSequence text, DialogInterface.OnClickListener listener) {
            return positive(text, listener);
        }

        public DialogBuilder setPositive(int textRes, DialogInterface.OnClickListener listener) {
            return positive(textRes, listener);
        }

        public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return positive(text, listener);
        }

        public DialogBuilder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            return positive(textRes, listener);
        }

        public DialogBuilder positiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return positive(text, listener);
        }

        public DialogBuilder positiveButton(int textRes, DialogInterface.OnClickListener listener) {
            return positive(textRes, listener);
        }

        public DialogBuilder positiveAction(int textRes, DialogInterface.OnClickListener listener) {
            return positive(textRes, listener);
        }

        public DialogBuilder primaryButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return positive(text, listener);
        }

        /** The only button, in the positive place. */
        public DialogBuilder setButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return positive(text, listener);
        }

        public DialogBuilder setSingleButton(int textRes, DialogInterface.OnClickListener listener) {
            return positive(textRes, listener);
        }

        public DialogBuilder singleButton(int textRes, DialogInterface.OnClickListener listener) {
            return positive(textRes, listener);
        }

        /** The right button is the positive one, the left the negative one. */
        public DialogBuilder setRightButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return positive(text, listener);
        }

        public DialogBuilder negative(CharSequence text, DialogInterface.OnClickListener listener) {
            negative = new Button(text, 0, listener);
            return this;
        }

        public DialogBuilder negative(int textRes, DialogInterface.OnClickListener listener) {
            negative = new Button(null, textRes, listener);
            return this;
        }

        public DialogBuilder setNegative(CharSequence text, DialogInterface.OnClickListener listener) {
            return negative(text, listener);
        }

        public DialogBuilder setNegative(int textRes, DialogInterface.OnClickListener listener) {
            return negative(textRes, listener);
        }

        public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return negative(text, listener);
        }

        public DialogBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
            return negative(textRes, listener);
        }

        public DialogBuilder negativeAction(int textRes, DialogInterface.OnClickListener listener) {
            return negative(textRes, listener);
        }

        public DialogBuilder secondaryButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return negative(text, listener);
        }

        public DialogBuilder setLeftButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return negative(text, listener);
        }

        public CharSequence getTitle(Context context) {
            return title != null ? title : titleRes != 0 ? context.getText(titleRes) : null;
        }

        public CharSequence getMessage(Context context) {
            return message != null ? message : messageRes != 0 ? context.getText(messageRes) : null;
        }

        public String getUrl() {
            return url;
        }

        public int getOrientation() {
            return orientation;
        }
    }
}
