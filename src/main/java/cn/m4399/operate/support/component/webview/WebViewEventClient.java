/*
 * Drives an AlWebView's page loading. It sends tel, sms and mailto links to system apps, stops
 * .apk links and hands them to a download tracker, and runs loaded or redirected URLs through the
 * url filters. A main-thread watchdog is armed on each page start and cleared on finish or on a
 * filter hit. If the view is still on the same URL after 30 seconds, the watchdog cancels the load
 * and reports a timeout to the host's domain listener. Main-frame load errors become a readable
 * network error for that listener and are reported to the shared DomainRecovery, as are HTTP
 * errors. The callbacks read host, so release() must come after the last of them.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.BuildInfo;
import cn.m4399.operate.DownloadTracker;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.WebViewUrlHandler;
import cn.m4399.operate.support.network.HttpClientHelper;

public class WebViewEventClient extends WebViewClient {

	/**
	 * Set once a filter's shouldOverrideUrl returns true; from then on applyUrlFilters lets every
	 * URL through until setUrlFilters clears it.
	 */
	private boolean redirecting;
	private WebViewUrlHandler[] urlFilters;
	private AlWebView host;
	private Context context;
	/**
	 * Becomes null after release() or after a filter hit, which turns off timeout checks for the
	 * rest of this client's life.
	 */
	private TimeoutWatchdog timeoutWatchdog;
	/**
	 * 浏览中最近的 URL
	 */
	private String lastUrl;

	// 定义手机一些支持的 Scheme 类型，处理电话，邮箱和短信。
	private boolean handleTel(String url) {
		// The URL needs text after a colon, so "tel:10086" splits into two parts and opens the
		// dialer while a bare "tel" falls through. The result is whatever startActivityNewTask
		// reports, so false lets the URL continue to the next handler.
		if (url.startsWith("tel") && url.split(":").length >= 2) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			return UiHelper.startActivityNewTask(intent);
		}
		return false;
	}

	private boolean handleMailto(String url) {
		if (url.startsWith("mailto") && url.split(":").length >= 2) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			// Unlike tel and sms, a mailto link counts as handled even when no app takes it; the
			// user only sees a toast.
			if (!UiHelper.startActivityNewTask(intent)) {
				UiHelper.showToast(ResUtils.getStringId("m4399_webview_unsupported_scheme"));
			}
			return true;
		}
		return false;
	}

	private boolean handleSms(String url) {
		if (url.startsWith("sms") && url.split(":").length >= 2) {
			// Only the text after the first colon is kept: "sms:10086" becomes "smsto:10086".
			String number = url.split(":")[1];
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("smsto:" + number));
			return UiHelper.startActivityNewTask(intent);
		}
		return false;
	}

	/**
	 * 为 true 时忽略常见的系统 net 类加载错误
	 */
	boolean ignoreCommonErrors = true;

	/**
	 * @param url 当前正在加载的拦截 URL
	 * @return 返回 true 表示拦截，否则加载
	 */
	private boolean applyUrlFilters(WebView view, String url) {
		// 已重定向后不再拦截
		if (null != urlFilters && urlFilters.length > 0 && !redirecting) {
			// The first filter whose shouldOverride accepts the URL wins, and later filters are
			// not asked.
			for (WebViewUrlHandler handler : urlFilters) {
				if (null != handler && handler.shouldOverride(url)) {
					// 提前结束 WebView 的加载，如果可以避免加载本次请求最好。
					view.stopLoading();
					// 已经命中拦截规则，取消超时判断
					if (timeoutWatchdog != null) {
						// Reset comes before nulling so that a timeout already posted for this URL
						// cannot fire.
						timeoutWatchdog.reset();
						timeoutWatchdog = null;
					}
					// 记录处理结果，为 true 时之后的 URL 不再被拦截
					redirecting = handler.shouldOverrideUrl(view, url);
					return true;
				}
			}
		}
		return false;
	}

	private boolean handleApkDownload(WebView view, String url) {
		// Only a URL that ends exactly in ".apk" matches; one with a query string after the
		// extension does not.
		if (url.endsWith(".apk")) {
			view.stopLoading();
			// 处理 APK 下载请求
			(null == host.downloadTracker ? new DownloadTracker() : host.downloadTracker)
					.showToastForUrl(url);
			return true;
		}

		return false;
	}

	private String networkErrorText(final String msg) {
		int id;
		// With the network up, "net::ERR_TIMED_OUT" gives the timeout text,
		// "net::ERR_INTERNET_DISCONNECTED" the no-connection text and anything else the normal
		// error text. With no network, the no-connection text is used whatever the message.
		if (SystemChecks.isNetworkAvailable()) {
			String error = msg.toUpperCase();
			if (!error.contains("INTERNET_DISCONNECTED")) {
				id = ResUtils.getStringId(error.contains("TIMED_OUT") ? "m4399_network_error_timeout"
						: "m4399_network_error_normal");
			} else {
				id = ResUtils.getStringId("m4399_network_error_no_connection");
			}
		} else {
			id = ResUtils.getStringId("m4399_network_error_no_connection");
		}

		return ResUtils.getString(id);
	}

	protected WebViewEventClient(Context context, AlWebView webView) {
		this.host = webView;
		this.context = context;
		// The watchdog is created only here, so once released or dropped after a filter hit it
		// stays null.
		timeoutWatchdog = new TimeoutWatchdog();
	}

	void setUrlFilters(WebViewUrlHandler... filters) {
		this.urlFilters = filters;
		// New filters start with redirecting cleared so that they intercept again.
		this.redirecting = false;
	}

	void release() {
		urlFilters = null;
		if (timeoutWatchdog != null) {
			timeoutWatchdog.reset();
			timeoutWatchdog = null;
		}
		host = null;
		context = null;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Logger.verbose("++++++  onPageFinished: %s", url);

		if (!view.getSettings().getLoadsImagesAutomatically()) {
			view.getSettings().setLoadsImagesAutomatically(true);
		}

		if (null != timeoutWatchdog) {
			// Emptying the watched URL turns an already posted timeout into a no-op, since run()
			// ignores an empty url.
			timeoutWatchdog.url = "";
		}

		// 使得 webpage 的输入框可以请求焦点
		view.requestFocus();
		// Clearing history once the initial URL finishes keeps back navigation from going before
		// it.
		if (url.equals(host.initialUrl)) {
			// 不记录初始地址
			view.clearHistory();
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Logger.verbose(">>>>>>  onPageStarted : %s", url);
		// 记录浏览中的 url
		lastUrl = url;

		// A filter hit returns without arming the watchdog; otherwise the timer restarts for this
		// URL and replaces any earlier one.
		if (applyUrlFilters(view, url)) {
			return;
		} else if (null != timeoutWatchdog) {
			timeoutWatchdog.scheduleTimeout(url);
		}
	}

	@Override
	public void onReceivedError(WebView webView, int errorCode,
			String description, String failingUrl) {
		// This older callback acts only below Android M, and the WebResourceRequest overload works
		// only from M on, so each error is handled once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Logger.verbose("=====-  onReceivedError: %s, %s, %d", description,
					failingUrl, errorCode);
			// A filtered URL is neither reported to DomainRecovery nor shown as an error.
			if (applyUrlFilters(webView, failingUrl)) {
				return;
			} else {
				HttpClientHelper.getDomainRecovery().reportErrorCode(failingUrl,
						errorCode);
			}

			// 加载域名失败
			if (null != host.domainListener) {
				// A blank page replaces the browser's error page before the listener gets the
				// failing URL and a readable message.
				webView.loadUrl("about:blank");
				host.domainListener.onDomainChanged(failingUrl,
						networkErrorText(description));
			}
		}
	}

	@Override
	public void onReceivedError(WebView webView, WebResourceRequest request,
			WebResourceError error) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String failingUrl = request.getUrl().toString();
			String description = error.getDescription().toString();
			int errorCode = error.getErrorCode();
			Logger.verbose("======  onReceivedError: %s, %s, %d", description,
					failingUrl, errorCode);
			// Failures of sub-resources such as images or scripts are dropped; only a main-frame
			// failure counts.
			if (!request.isForMainFrame()) {
				return;
			}
			if (applyUrlFilters(webView, failingUrl)) {
				return;
			}
			// With ignoreCommonErrors on, its default, these four descriptions return early and
			// reach neither the listener nor DomainRecovery.
			if (ignoreCommonErrors
					&& (description.equals("net::ERR_FAILED")
							|| description.equals("net::ERR_NAME_NOT_RESOLVED")
							|| description.equals("net::ERR_CONNECTION_ABORTED")
							|| description
									.equals("net::ERR_UNKNOWN_URL_SCHEME"))) {
				// 系统 net 类错误，忽略
				return;
			}

			// 加载域名失败
			if (null != host.domainListener) {
				webView.loadUrl("about:blank");
				host.domainListener.onDomainChanged(failingUrl,
						networkErrorText(description));
			}

			// Unlike the pre-M path, the error is reported after the listener has been told.
			HttpClientHelper.getDomainRecovery().reportErrorCode(failingUrl,
					errorCode);
		}
	}

	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request,
			WebResourceResponse errorResponse) {

		// HTTP status errors on any resource are only reported to DomainRecovery; the view and the
		// listener are left alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			String url = request.getUrl().toString();
			int errorCode = errorResponse.getStatusCode();
			Logger.verbose("======  onReceivedHttpError: %s, %s, %s", url,
					request.getRequestHeaders(), errorCode);
			HttpClientHelper.getDomainRecovery().reportHttpError(url, errorCode);
		}
		super.onReceivedHttpError(view, request, errorResponse);
	}

	/**
	 * 收到 SSL 错误时，交由系统默认处理
	 */
	@Override
	public void onReceivedSslError(WebView view, final SslErrorHandler handler,
			SslError error) {
		Logger.verbose("======  onReceivedSslError: %s", error);
		// Calling super keeps the WebViewClient default for SSL errors, which cancels the load.
		super.onReceivedSslError(view, handler, error);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view,
			WebResourceRequest request) {
		// Order matters here: sms, tel and mailto are checked before the .apk test and the
		// filters, so a handled "tel:" link never reaches a filter.
		if (BuildInfo.sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
			// 适用于 API 大于 21 的情况
			String url = request.getUrl().toString();
			Logger.verbose("++++++  shouldOverrideUrlLoading: %s", url);
			// 加载的 url 如果是 sms, tel, mailto 等用系统程序打开
			if (handleSms(url) || handleTel(url) || handleMailto(url)
					|| handleApkDownload(view, url) || applyUrlFilters(view, url)) {
				return true;
			} else {
				return super.shouldOverrideUrlLoading(view, request);
			}
		} else {
			return super.shouldOverrideUrlLoading(view, request);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Logger.verbose("******  shouldOverrideUrlLoading: %s", url);
		// 加载的 url 如果是 sms, tel, mailto 等用系统程序打开
		if (handleSms(url) || handleTel(url) || handleMailto(url)
				|| handleApkDownload(view, url) || applyUrlFilters(view, url)) {
			return true;
		} else {
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	/**
	 * 页面开始加载 30 秒后，如果浏览中的 URL 仍是该 URL 且未加载完成，认为加载超时。
	 */
	private class TimeoutWatchdog implements Runnable {
		/**
		 * Bound to the main looper, so run() executes on the UI thread whichever thread scheduled
		 * it.
		 */
		private final Handler handler;
		private String url;

		TimeoutWatchdog() {
			handler = new Handler(Looper.getMainLooper());
		}

		void reset() {
			url = "";
			// Removes every callback and message on this handler, not just the watchdog.
			handler.removeCallbacksAndMessages(null);
		}

		void scheduleTimeout(String url) {
			// Refers to the outer timeoutWatchdog field, which is this instance while it is set.
			// Removing first keeps at most one pending timeout.
			handler.removeCallbacks(timeoutWatchdog);
			timeoutWatchdog.url = url;
			handler.postDelayed(timeoutWatchdog, 30000);
		}

		@Override
		public void run() {
			// 通过多个域名访问页面加载失败时，支持重定向
			if (!TextUtils.isEmpty(url) && url.equals(lastUrl)) {
				if (null != host.domainListener) {
					host.cancelLoading();
					host.domainListener.onDomainChanged(url, ResUtils.getString(ResUtils.getStringId("m4399_network_error_timeout")));
				}
			}
		}
	}
}
