package cn.m4399.operate;

import android.support.v4.content.FileProvider;

/**
 * The SDK's FileProvider ({@code <package>.operate.FileProvider}), through which the installer
 * reads a downloaded update and QQ, WeChat and the game box read a shared video.
 */
public class OpeFileProvider extends FileProvider {
}
