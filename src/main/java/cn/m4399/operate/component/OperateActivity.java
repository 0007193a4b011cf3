package cn.m4399.operate.component;

import app.ui.FragmentLauncher;

/**
 * The SDK's page host, declared in the manifest: opens the page that a FragmentLauncher.Builder
 * names.
 */
public class OperateActivity extends FragmentLauncher {
}
