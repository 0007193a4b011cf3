package cn.m4399.operate;

/**
 * The pay session of the current user; the pay flow that fills it is not in this tree.
 */
class SessionInfo {
}
