/*
 * Holds fixed sets of result-code strings, filled in static blocks, and offers two membership
 * checks over them.
 */
package cn.m4399.operate;

import java.util.HashSet;
import java.util.Set;

public final class CodeSets {
    /**
     * Filled with twelve codes, which include every code placed in the other three sets.
     */
    private static final Set<String> specialCodes = new HashSet<String>();

    private static final Set<String> knownCodes = new HashSet<String>();

    private static final Set<String> warningCodes = new HashSet<String>();

    private static final Set<String> retryCodes = new HashSet<String>();

    static {
        specialCodes.add("0");
        specialCodes.add("39");
        specialCodes.add("54");
        specialCodes.add("55");
        specialCodes.add("77");
        specialCodes.add("126");
        specialCodes.add("136");
        specialCodes.add("222");
        specialCodes.add("160");
        specialCodes.add("161");
        specialCodes.add("162");
        specialCodes.add("163");
    }

    static {
        knownCodes.add("160");
        knownCodes.add("222");

        knownCodes.add("161");
        knownCodes.add("162");
        knownCodes.add("163");
    }

    static {
        warningCodes.add("161");
        warningCodes.add("162");
        warningCodes.add("163");
    }

    static {
        retryCodes.add("39");
        retryCodes.add("54");
        retryCodes.add("55");
    }

    /**
     * Checks the set filled by the second static block, so it is true only for "160", "161",
     * "162", "163" and "222"; codes are compared as strings, so "0160" gives false.
     */
    public static boolean isSpecialCode(String code) {
        return knownCodes.contains(code);
    }

    /**
     * Checks the twelve-code set; a null code gives false from HashSet.contains.
     */
    public static boolean isKnownCode(String code) {
        return specialCodes.contains(code);
    }
}
