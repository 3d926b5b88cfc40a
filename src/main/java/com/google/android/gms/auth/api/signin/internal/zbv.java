package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Objects;

import unnamed.lx;
import unnamed.mx;

/**
 * When the loader finishes, the activity reports its stored result and closes.
 */
final class zbv implements mx {
    final SignInHubActivity zba;

    public zbv(SignInHubActivity signInHubActivity, byte[] marker) {
        // A null activity fails here, not later inside a callback.
        Objects.requireNonNull(signInHubActivity);
        this.zba = signInHubActivity;
    }

    @Override
    public final lx onCreateLoader(int i, Bundle bundle) {
        return new zbc(this.zba, GoogleApiClient.getAllClients());
    }

    @Override
    public final void onLoadFinished(lx loader, Object data) {
        // The loaded value carries nothing; only completion matters.
        Void result = (Void) data;
        SignInHubActivity signInHubActivity = this.zba;
        // The result must be set before finish() or the caller gets the default.
        signInHubActivity.setResult(signInHubActivity.zba(), this.zba.zbb());
        this.zba.finish();
    }

    @Override
    public final void onLoaderReset(lx loader) {
    }
}
