/*
 * Confirm-button handler for the under-18 popup. It reruns verification with the values its
 * VerifyCallback saved, passing the popup so that it is dismissed once the result arrives.
 */
package cn.m4399.operate.addiction.anti;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final VerifyCallback owner;

    RetryClickListener(VerifyCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RealNameVerifier.verify(owner.activity,
                owner.name, owner.idCard,
                owner.dialog, dialog, owner.callback);
    }
}
