package com.google.android.gms.auth.api.signin.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import unnamed.gn0;
import unnamed.mm0;

/**
 * Client-side proxy bound to the ISignInService descriptor.
 */
public final class zbs extends mm0 implements IInterface {
    public zbs(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.auth.api.signin.internal.ISignInService");
    }

    /**
     * Each call writes the callbacks binder and then the options, in that order. These 101 to 103
     * codes belong to the service interface; the callback interface reuses those numbers with its
     * own meanings.
     */
    public final void zbc(zbr callbacks, GoogleSignInOptions googleSignInOptions) throws RemoteException {
        Parcel data = zba();
        gn0.c(data, callbacks);
        gn0.b(data, googleSignInOptions);
        zbb(101, data);
    }

    public final void zbd(zbr callbacks, GoogleSignInOptions googleSignInOptions) throws RemoteException {
        Parcel data = zba();
        gn0.c(data, callbacks);
        gn0.b(data, googleSignInOptions);
        zbb(102, data);
    }

    public final void zbe(zbr callbacks, GoogleSignInOptions googleSignInOptions) throws RemoteException {
        Parcel data = zba();
        gn0.c(data, callbacks);
        gn0.b(data, googleSignInOptions);
        zbb(103, data);
    }
}
