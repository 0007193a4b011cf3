/*
 * Keeps a comma-separated list of recently used account names in the "history_accounts"
 * properties, newest first, holding the new name plus at most four older ones.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.PropertiesUtils;

class AccountHistory {
    static String getAccounts() {
        return PropertiesUtils.open("history_accounts").getString("accounts", "");
    }

    static void addAccount(String name) {
        PropertiesUtils props = PropertiesUtils.open("history_accounts");
        String current = props.getString("accounts", "");
        if (current == null) {
            props.putString("accounts", name);
            return;
        }

        StringBuilder accounts = new StringBuilder(name);
        int count = 0;
        // Splitting an empty history gives one empty entry, which is skipped.
        for (String account : current.split(",")) {
            // For example, history "a,b,c,d,e" with name "c" becomes "c,a,b,d,e": the new name
            // moves to the front, its old copy is dropped, and at most four older entries stay.
            if (!account.isEmpty() && !name.equals(account) && count < 4) {
                accounts.append(",").append(account);
                count += 1;
            }
        }

        props.putString("accounts", accounts.toString()).commit();
    }
}
