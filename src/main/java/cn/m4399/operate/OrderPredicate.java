/*
 * Filter that tells whether a finished order should be accepted.
 */
package cn.m4399.operate;

public interface OrderPredicate {
    boolean accept(OrderFinished order);
}
