/*
 * Declares static native methods, kept by @Keep, that run a command from string arguments, or wait
 * on or cancel one by integer id.
 */
package cn.m4399.operate.ffmpeg;

import android.support.annotation.Keep;

/**
 * The native methods to access ffmpeg library.
 */
public class Ffmpeg {

    @Keep
    public native static void cancel(int id);

    @Deprecated
    @Keep
    public native static int cmd(String[] args, String cmd);

    @Keep
    public native static int exec(String[] args, String cmd);

    @Keep
    public native static int waitFor(int id);
}
