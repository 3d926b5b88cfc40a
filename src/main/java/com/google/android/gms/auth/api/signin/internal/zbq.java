/*
 * Receives incoming binder calls for the sign-in callbacks interface and turns each transaction
 * code into a call on one of the abstract methods. Code 101 carries an account followed by a
 * status, while codes 102 and 103 carry only a status. Any other code returns false and writes
 * nothing to the reply.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import unnamed.ParcelCodec;
import unnamed.BinderInterfaceStub;

public abstract class zbq extends BinderInterfaceStub implements zbr {
    public zbq() {
        super("com.google.android.gms.auth.api.signin.internal.ISignInCallbacks");
    }

    @Override
    public final boolean onCall(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == 101) {
            // Parcelables are read in the order the sender wrote them, account first and then
            // status, so the two reads must not be swapped.
            GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) ParcelCodec.readParcelable(data, GoogleSignInAccount.CREATOR);
            Status status = (Status) ParcelCodec.readParcelable(data, Status.CREATOR);
            // The leftover-data check runs after the payload is fully read and before the
            // callback, so a mismatched payload is caught before any side effect.
            ParcelCodec.enforceNoDataAvail(data);
            zbd(googleSignInAccount, status);
        } else if (code == 102) {
            Status status = (Status) ParcelCodec.readParcelable(data, Status.CREATOR);
            ParcelCodec.enforceNoDataAvail(data);
            zbc(status);
        } else {
            if (code != 103) {
                return false;
            }
            Status status = (Status) ParcelCodec.readParcelable(data, Status.CREATOR);
            ParcelCodec.enforceNoDataAvail(data);
            zbb(status);
        }
        // The success header is written only for handled codes, and only after the callback
        // returns normally.
        reply.writeNoException();
        return true;
    }
}
