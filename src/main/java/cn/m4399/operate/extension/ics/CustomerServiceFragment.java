package cn.m4399.operate.extension.ics;

import app.ui.HtmlFragment;

/**
 * The customer-service web page. CustomerServiceLauncher's router opens it with the page title,
 * the navigation mode and the service url it was given.
 */
public class CustomerServiceFragment extends HtmlFragment {
}
