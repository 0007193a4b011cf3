/*
 * Declares a single no-argument callback that runs through execute().
 */
package cn.m4399.operate;

public interface Action {
    void execute();
}
