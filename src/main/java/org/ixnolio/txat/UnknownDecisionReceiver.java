package org.ixnolio.txat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Taps on the Add / Ignore / Block actions of the unknown-sender notification. The intent carries
 * the action and the sender's txatId; the email is taken from the pending row, as for every
 * decision made without one.
 */
public class UnknownDecisionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra(TxatFirebaseMessagingService.EXTRA_UNKNOWN_ACTION);
        String peerTxatId = intent.getStringExtra(TxatFirebaseMessagingService.EXTRA_UNKNOWN_TXAT_ID);
        if (action == null || peerTxatId == null) return;
        TxatFirebaseMessagingService.applyUnknownDecision(context, peerTxatId, action, null);
    }
}
