/*
 * Callback that receives a list of account items with a key.
 */
package cn.m4399.operate;

import java.util.List;

public interface ItemsCallback {
    void onItemsLoaded(String key, List<AccountItem> t);
}
