package cn.m4399.operate;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The trace that the SDK hands to the game box with a launch: where the user came from, one entry
 * per step, in order.
 */
public class ReportParams {
    private final List<String> entries = new ArrayList<>();

    public ReportParams add(String entry) {
        entries.add(entry);
        return this;
    }

    public ReportParams put(String entry) {
        // put, trace and from all behave exactly like add.
        return add(entry);
    }

    public ReportParams trace(String entry) {
        return add(entry);
    }

    public ReportParams from(String entry) {
        return add(entry);
    }

    public String build() {
        // Entries joined in order with commas: ["a","b"] gives "a,b", and no entries gives "".
        return TextUtils.join(",", entries);
    }
}
