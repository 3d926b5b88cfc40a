/*
 * Builds outgoing calls to the sign-in service binder. Each of the three methods writes the
 * callbacks binder and then the options in the same order, and differs only in its transaction
 * code: 101, 102 or 103. The methods return nothing, so any result has to come back through the
 * callbacks object that was passed in.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import unnamed.ParcelCodec;
import unnamed.BinderInterfaceProxy;

public final class zbs extends BinderInterfaceProxy implements IInterface {
    public zbs(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.auth.api.signin.internal.ISignInService");
    }

    public final void zbc(zbr callbacks, GoogleSignInOptions googleSignInOptions) throws RemoteException {
        Parcel data = obtainData();
        // The callbacks go first as a binder so the service side can call back into this process;
        // the write order must match the order the service reads in.
        ParcelCodec.writeBinder(data, callbacks);
        ParcelCodec.writeParcelable(data, googleSignInOptions);
        // The transaction code is the only thing that tells the three otherwise identical requests
        // apart.
        transact(101, data);
    }

    public final void zbd(zbr callbacks, GoogleSignInOptions googleSignInOptions) throws RemoteException {
        Parcel data = obtainData();
        ParcelCodec.writeBinder(data, callbacks);
        ParcelCodec.writeParcelable(data, googleSignInOptions);
        transact(102, data);
    }

    public final void zbe(zbr callbacks, GoogleSignInOptions googleSignInOptions) throws RemoteException {
        Parcel data = obtainData();
        ParcelCodec.writeBinder(data, callbacks);
        ParcelCodec.writeParcelable(data, googleSignInOptions);
        transact(103, data);
    }
}
