package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import unnamed.gn0;
import unnamed.ym0;

/**
 * Receives ISignInCallbacks transactions and sends each of the codes 101, 102 and 103 to its own
 * abstract handler.
 */
public abstract class zbq extends ym0 implements zbr {
    public zbq() {
        super("com.google.android.gms.auth.api.signin.internal.ISignInCallbacks");
    }

    @Override
    public final boolean zba(int i, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (i == 101) {
            // Reads follow the sender's write order, account then status; swapping them would
            // misread the parcel.
            GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) gn0.a(data, GoogleSignInAccount.CREATOR);
            Status status = (Status) gn0.a(data, Status.CREATOR);
            gn0.d(data);
            zbd(googleSignInAccount, status);
        } else if (i == 102) {
            Status status2 = (Status) gn0.a(data, Status.CREATOR);
            gn0.d(data);
            zbc(status2);
        } else {
            // An unknown code returns false and writes no reply.
            if (i != 103) {
                return false;
            }
            Status status3 = (Status) gn0.a(data, Status.CREATOR);
            gn0.d(data);
            zbb(status3);
        }
        // Reached only after one of the three handled codes.
        reply.writeNoException();
        return true;
    }
}
