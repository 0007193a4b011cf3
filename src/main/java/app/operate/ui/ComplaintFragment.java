/*
 * Shows a complaint web page in a translucent or fullscreen host activity and closes it when the
 * page reports a submission, on a tap outside the page or on the close button. open() records the
 * fullscreen choice in a static flag, loads the "complaintAdd" entry and starts this fragment with
 * the entry's title and URL. The same flag later picks the theme, the slide animations, the status
 * bar mode and the padding. Once the view exists, a JS handler closes the page after a commit, and
 * the navigation bar offers back, customer service and close actions.
 */
package app.operate.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import app.ui.HtmlFragment;
import app.ui.NavigationBar;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.UrlUtils;
import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.ApiCustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.ics.IcsEntryRequest;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.AppConfig2;
import result.Result;

public class ComplaintFragment extends TranslucentBaseFragment {

    /**
     * Static, so every instance shares it. open() writes it before the fragment exists, and
     * onCreate, onFinish, onViewCreated and useImmersiveStatusBar read it later. A second open()
     * call therefore also changes the mode that an instance already showing sees.
     */
    private static boolean fullscreen;

    /**
     * 退出 fragment
     */
    private void closeComplaint() {
        // Sending the close notice needs an activity, so it is skipped once the fragment is
        // detached, but close() still runs.
        if (getActivity() != null) {
            UserCenterHelper.sendClose(getActivity());
        }
        close();
    }

    public static void open(final Activity activity, final boolean fullscreen) {
        // Stored before the asynchronous load because the callback below and the later lifecycle
        // methods read the static field, not the parameter.
        ComplaintFragment.fullscreen = fullscreen;
        IcsEntryRequest.load(activity, "complaintAdd", new ResultCallback5<IcsEntryRequest.Entry>() {
            @Override
            public void onResult(Result<IcsEntryRequest.Entry> response) {
                IcsEntryRequest.Entry complaint = response.getData();
                // The page URL gets the SDK version appended, as in appendParam(url,
                // "sdk_version=" + DeviceManager.getVersion()). The fullscreen flag picks the
                // platform fullscreen theme; otherwise the translucent activity theme is used.
                HtmlFragment.newBuilder().fragment(ComplaintFragment.class)
                        .title(complaint.title)
                        .url(UrlUtils.appendParam(complaint.url, "sdk_version=" + DeviceManager
                                .getVersion()))
                        .startWithTheme(activity, ComplaintFragment.fullscreen ?
                                        android.R.style.Theme_Black_NoTitleBar_Fullscreen
                                        : ResUtils.styleId(
                                        "m4399.Operate.Theme.Activity.Translucent"),
                                OperateActivity.class);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.layoutId("m4399_ope_uc_general_html");
    }

    @Override
    public void onFinish() {
        // Uses the same rule as onCreate, applied on leaving so the page slides out to the bottom.
        super.onFinish();


        // 竖屏且非全屏时使用底部滑动动画
        if (getActivity() != null
                && SessionManager.getInstance().getProvider().isPortrait() && !fullscreen) {
            getActivity().overridePendingTransition(
                    ResUtils.animId("m4399_ope_dialog_slide_in_bottom"),
                    ResUtils.animId("m4399_ope_dialog_slide_out_bottom"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 竖屏且非全屏时使用底部滑动动画
        if (getActivity() != null
                && SessionManager.getInstance().getProvider().isPortrait() && !fullscreen) {
            // Set before super.onCreate so the slide-in from the bottom applies to the transition
            // that opens this page; fullscreen or landscape keeps the default transition.
            getActivity().overridePendingTransition(
                    ResUtils.animId("m4399_ope_dialog_slide_in_bottom"),
                    ResUtils.animId("m4399_ope_dialog_slide_out_bottom"));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The handler is registered under the name the web page calls after a successful
        // submission; its listener, set below, closes the fragment.
        ComplaintsJSHandler complaintsJSHandler = new ComplaintsJSHandler();
        jsBridge.addHandler(complaintsJSHandler, "CommitComplaintsSuccess");

        makeWindowTranslucent(getActivity());

        complaintsJSHandler.setListener(new ComplaintsJSHandler.OnCommitListener() {
            @Override
            public void onCommitted() {
                close();
            }
        });
        new NavigationBar(findView(ResUtils.viewId("m4399_navigation_bar")))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onNavigateBack();
                    }
                })
                .setTitle(getTitleText())
                .addToolButtons(
                        ResUtils.layoutId("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.ToolButton(
                                ResUtils.viewId(""),
                                new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // Read on every click, so the current init state decides;
                                        // when customer service is disabled the button does
                                        // nothing.
                                        AppConfig2.CustomerServiceEntry customerService =
                                                DeviceManager.getInstance().getInitState()
                                                        .customerService;
                                        if (customerService.enabled) {
                                            String url = customerService.url;

                                            // A URL containing the open-API path opens in
                                            // ApiCustomerServiceFragment, and any other URL opens
                                            // in CustomerServiceFragment54.
                                            HtmlFragment.
                                                    newBuilder().fragment(url.contains("https://m.service.example/openapiv2/") ?
                                                            ApiCustomerServiceFragment
                                                                    .class : CustomerServiceFragment54.class)
                                                    .titleRes(ResUtils
                                                            .stringId("m4399_ope_index_customer_service_web_title"))
                                                    .url(url)
                                                    .start(getActivity(), OperateActivity.class);
                                        }
                                    }
                                }
                        ),
                        new NavigationBar.ToolButton(
                                ResUtils.viewId(""),
                                new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // The second tool button goes through closeComplaint, so
                                        // the close notice is sent as well as the fragment being
                                        // closed.
                                        closeComplaint();
                                    }
                                }
                        )
                );

        RelativeLayout webViewContainer = (RelativeLayout) findView(ResUtils.viewId(""));
        // 点击其他区域，关闭fragment
        webViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeComplaint();
            }
        });

        // The padding depends on the same static fullscreen flag that chose the theme in open().
        UserCenterHelper.applyPadding(getActivity(), findView(ResUtils.viewId("")), fullscreen);
    }

    @Override
    protected boolean useImmersiveStatusBar() {
        // The immersive status bar is used only in fullscreen mode, matching the fullscreen theme
        // chosen in open().
        return fullscreen;
    }
}
