/*
 * Validates a JSONObject against a list of path-based rules added through chained add calls. check
 * walks each rule's path down to the object holding the last key, then applies the rule's test to
 * that key. The first rule that cannot reach its parent object, or fails its test, is logged and
 * makes check return false. With no rules, check returns true.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonChecker {
    final private List<JsonCheck> checks = new ArrayList<>();

    /**
     * Follows every path element except the last through nested objects; e.g. the path data, user,
     * name returns src.data.user. A one-element path returns src itself, while an empty path or a
     * missing level gives null, which check reports as a failure.
     */
    private JSONObject findParent(JSONObject src, String... path) {
        JSONObject child = src;

        if (path == null || path.length <= 0) {
            return null;
        }

        for (int i = 0; i < path.length - 1; i++) {
            if (child == null) {
                return null;
            }

            child = child.optJSONObject(path[i]);
        }

        return child;
    }

    public JsonChecker addExistsCheck(String... path) {
        checks.add(new ExistsCheck(path));
        return this;
    }

    public JsonChecker addNotEmptyCheck(String... path) {
        checks.add(new NotEmptyCheck(path));
        return this;
    }

    public JsonChecker addValueCheck(Object expect, String... path) {
        checks.add(new ValueCheck(expect, path));
        return this;
    }

    public boolean check(JSONObject src) {
        if (checks.size() > 0) {
            for (JsonCheck check : checks) {
                JSONObject child = findParent(src, check.path);
                if (child == null) {
                    Logger.errorFormat("Retrieve '%s' on src failed", Arrays.toString(check.path));
                    return false;
                }

                if (!check.check(child)) {
                    Logger.errorFormat("Check '%s' not passed, expect %s",
                            Arrays.toString(check.path), check.getClass().getSimpleName());
                    return false;
                }
            }
        }

        return true;
    }

    private static abstract class JsonCheck {
        final String[] path;

        JsonCheck(String[] path) {
            this.path = path;
        }

        String getKey() {
            return path[path.length - 1];
        }

        abstract boolean check(JSONObject json);
    }

    private static class ExistsCheck extends JsonCheck {

        ExistsCheck(String[] path) {
            super(path);
        }

        @Override
        public boolean check(JSONObject json) {
            // opt yields null only for an absent key, so a key holding JSON null still passes.
            return json.opt(getKey()) != null;
        }

    }

    private static class NotEmptyCheck extends JsonCheck {
        NotEmptyCheck(String[] path) {
            super(path);
        }

        @Override
        public boolean check(JSONObject json) {
            Object leaf = json.opt(getKey());
            if (leaf == null) {
                return false;
            }

            if (leaf instanceof String) {
                return !TextUtils.isEmpty(String.valueOf(leaf));
            }

            if (leaf instanceof JSONArray) {
                return ((JSONArray) leaf).length() > 0;
            }

            // Numbers, booleans, objects and JSON null all pass; only missing keys, empty strings
            // and empty arrays fail.
            return true;
        }
    }

    private static class ValueCheck extends JsonCheck {
        final Object expect;

        ValueCheck(Object expect, String[] path) {
            super(path);
            this.expect = expect;
        }

        @Override
        boolean check(JSONObject json) {
            Object leaf = json.opt(getKey());
            if (leaf instanceof String) {
                // A string leaf is compared with the text of expect, so an expect of 1 matches
                // "1"; other leaves need equals, so an Integer 1 does not match a Long 1.
                return leaf.equals(String.valueOf(expect));
            }

            return (expect == null && leaf == null) || (expect != null && expect.equals(leaf));
        }
    }
} // end of class
