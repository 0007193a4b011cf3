package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * A page of the SDK, hosted by a FragmentLauncher (or shown as a dialog). Its arguments are read
 * in onCreate (a page whose arguments do not fit closes); its layout is inflated as rootView and
 * filled by the view hooks; showContent runs once the view exists.
 */
public abstract class BaseFragment extends DialogFragment {
    /** The title argument: a String, or a string id. */
    public static final String KEY_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";

    protected View rootView;
    /** The page's AlWebView (id m4399_webview_parent) when its layout has one. */
    protected AlWebView jsBridge;
    /**
     * Set in onCreate so onCreateView inflates nothing for a page that is already closing.
     */
    private boolean argumentsRejected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The checks short-circuit: a false from initArguments skips the later two, and onInit
        // runs only when all three pass. A page shown as a dialog is dismissed; a hosted one
        // finishes its activity.
        if (!(initArguments() && loadArguments() && initData())) {
            argumentsRejected = true;
            if (getShowsDialog()) {
                dismiss();
            } else {
                finish();
            }
            return;
        }
        onInit();
    }

    protected boolean initArguments() {
        return true;
    }

    protected boolean loadArguments() {
        return true;
    }

    protected boolean initData() {
        return true;
    }

    protected void onInit() {
    }

    protected int getLayoutId() {
        return layoutId();
    }

    protected int layoutId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = getLayoutId();
        // Returning null means the framework never calls onViewCreated, so showContent does not
        // run either.
        if (layout == 0 || argumentsRejected) {
            return null;
        }
        rootView = inflater.inflate(layout, container, false);
        // Null when the layout has no view with this id.
        jsBridge = rootView.findViewById(ResUtils.id("m4399_webview_parent"));
        initView();
        initViews();
        initUi();
        onInitView();
        if (getActivity() != null) {
            // The decor view holds a single listener, so each page that builds its view replaces
            // the previous page's listener.
            getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            onVisibilityChanged(visibility);
                        }
                    });
        }
        return rootView;
    }

    protected void initView() {
    }

    protected void initViews() {
    }

    protected void initUi() {
    }

    protected void onInitView() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showContent();
    }

    protected void showContent() {
    }

    /** The system bars were shown or hidden. */
    public void onVisibilityChanged(int visibility) {
    }

    /** True when the page took the Back key itself. */
    public boolean onBackPressed() {
        return false;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        // Null before the view exists or for a rejected page; the cast is unchecked, so asking for
        // the wrong view type fails at the caller.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    public <T extends View> T findViewById(int id) {
        return findView(id);
    }

    public void setViewVisible(int id, boolean visible) {
        View view = findView(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setViewText(int id, CharSequence text) {
        View view = findView(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    public void setText(int id, CharSequence text) {
        setViewText(id, text);
    }

    public void setOnClick(int id, View.OnClickListener listener) {
        View view = findView(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public String getTitle() {
        Bundle args = getArguments();
        Object title = args == null ? null : args.get(KEY_TITLE);
        // An Integer is read as a string id; any other type that is not a String fails the cast.
        return title instanceof Integer ? getString((Integer) title) : (String) title;
    }

    public String getTitleText() {
        return getTitle();
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public void setOrientation(int orientation) {
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(orientation);
        }
    }

    public void setScreenOrientation(int orientation) {
        setOrientation(orientation);
    }

    /** One page back in the host, or the host closes with its last page. */
    public void goBack() {
        FragmentManager manager = getFragmentManager();
        // With an empty back stack the whole host closes with RESULT_CANCELED.
        if (manager != null && manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            finish();
        }
    }

    public void onNavigateBack() {
        goBack();
    }

    protected void closeFragment() {
        close();
    }

    /** A page shown as a dialog is dismissed; one in a host closes the host. */
    public void close() {
        // getDialog is non-null only when the page is shown as a dialog.
        if (getDialog() != null) {
            dismiss();
        } else {
            finish();
        }
    }

    public void finish() {
        // A close without a result code reports RESULT_CANCELED to the caller.
        finish(Activity.RESULT_CANCELED);
    }

    public void finish(int resultCode) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(resultCode);
            activity.finish();
        }
    }

    /** The host is finishing: its closing transition. */
    public void onFinish() {
        onExit();
        onShown();
        cancelAnimation();
    }

    public void onShown() {
    }

    public void cancelAnimation() {
    }

    protected void onExit() {
        // Without an animation state the platform's default closing transition is kept; the
        // override has to follow finish to take effect.
        AppContext.CompatPicker anim = AppContext.getAnimState();
        if (anim != null && getActivity() != null) {
            getActivity().overridePendingTransition(anim.popEnterAnim, anim.popExitAnim);
        }
    }
}
