/*
 * Stand-in for the listener of China Unicom's one-key login SDK (see UniAccountHelper): it gets
 * the SDK's answer as JSON text.
 */
package com.unicom.online.account.shield;

public interface ResultListener {
    void onResult(String json);
}
