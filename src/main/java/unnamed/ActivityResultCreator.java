/*
 * Lets the Android parcel machinery rebuild ActivityResult objects: createFromParcel hands the
 * Parcel to ActivityResult's own constructor to read, and newArray gives a typed array of the
 * requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable.Creator of the app's parcelables; kind 0 makes ActivityResult.
 */
public final class ActivityResultCreator implements Parcelable.Creator {
    public final byte kind;

    public ActivityResultCreator(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new ActivityResult(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ActivityResult[size];
    }
}
