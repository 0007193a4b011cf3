package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

/**
 * What the pay side keeps for the current user: the coupons waiting to be used.
 */
class UserStore {
    final Data data = new Data();

    static class Data {
        /**
         * The list is never replaced; only its contents change.
         */
        final List<Coupon> coupons = new ArrayList<>();
    }
}
