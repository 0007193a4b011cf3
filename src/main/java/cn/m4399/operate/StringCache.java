/*
 * Holds one shared static set of string keys for the package and subclasses.
 */
package cn.m4399.operate;

import java.util.HashSet;
import java.util.Set;

class StringCache {
    protected static final Set<String> keys = new HashSet<>();
}
