package cn.m4399.operate;

import android.support.v4.content.FileProvider;

/**
 * The SDK's file provider, declared by the host with the authority
 * {@code <package>.operate.FileProvider} (SdkLint checks it): it hands an update's APK to the
 * installer and a recording to the app it is shared with.
 */
public class OpeFileProvider extends FileProvider {
}
