package cn.m4399.operate;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The amounts a pay channel allows, from a comma list such as "6,30,68". Entries that are not
 * whole numbers are skipped.
 */
class MoneyAmount {
    final List<Integer> amounts = new ArrayList<>();

    static MoneyAmount of(String list) {
        MoneyAmount money = new MoneyAmount();
        for (String amount : TextUtils.isEmpty(list) ? new String[0] : list.split(",")) {
            // At most 9 digits always fit an int, so parseInt cannot overflow. Example: "6,
            // 30,x,-5" gives [6, 30].
            if (amount.trim().matches("\\d{1,9}")) {
                money.amounts.add(Integer.parseInt(amount.trim()));
            }
        }
        return money;
    }

    @Override
    public String toString() {
        return amounts.toString();
    }
}
