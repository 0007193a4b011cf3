package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds an ffmpeg command line, program name first, options in the order they are added. Times
 * are given in ms and written in seconds.
 */
public class FFmpegCommandBuilder {
    private final List<String> args = new ArrayList<>();

    public FFmpegCommandBuilder() {
        args.add("ffmpeg");
    }

    /**
     * Keeps each option's name and value adjacent in call order. ffmpeg applies an option to the
     * file named after it, so the order of calls decides what it affects.
     */
    private FFmpegCommandBuilder option(String name, String value) {
        args.add(name);
        args.add(value);
        return this;
    }

    private static String seconds(long ms) {
        // Locale.US keeps the decimal point a dot. For example, 1500 ms gives "1.500".
        return String.format(Locale.US, "%.3f", ms / 1000.0);
    }

    public FFmpegCommandBuilder input(String path) {
        return option("-i", path);
    }

    /** Start position; placed after the input, it cuts at that exact time. */
    public FFmpegCommandBuilder seek(long ms) {
        return option("-ss", seconds(ms));
    }

    public FFmpegCommandBuilder duration(long ms) {
        return option("-t", seconds(ms));
    }

    public FFmpegCommandBuilder threads(int count) {
        return option("-threads", String.valueOf(count));
    }

    public FFmpegCommandBuilder videoCodec(String codec) {
        return option("-c:v", codec);
    }

    public FFmpegCommandBuilder audioCodec(String codec) {
        return option("-c:a", codec);
    }

    public FFmpegCommandBuilder forceKeyFrames(String expression) {
        return option("-force_key_frames", expression);
    }

    public FFmpegCommandBuilder vsync(String method) {
        return option("-vsync", method);
    }

    /** Overwrites the output file if it exists. */
    public FFmpegCommandBuilder overwrite() {
        args.add("-y");
        return this;
    }

    /**
     * Added as a single argument, never split. FfmpegTask reports the last argument as the output
     * file, so the output path belongs last.
     */
    public FFmpegCommandBuilder arg(String arg) {
        args.add(arg);
        return this;
    }

    public String[] build() {
        // Each call returns a new array, so later builder calls don't change one already built.
        return args.toArray(new String[0]);
    }
}
