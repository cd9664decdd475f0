/*
 * Saves the states of child views keyed by int id on top of the superclass state. writeToParcel
 * and the Parcel constructor must keep the same order: count, id array, state array.
 */
package coordinator;

import androidx.customview.view.AbsSavedState;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import parcel.ParcelableCreator;

public final class SavedState extends AbsSavedState {
    public static final Parcelable.Creator<SavedState> CREATOR = new ParcelableCreator(7);
    public SparseArray childStates;

    public SavedState(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);
        final int size = parcel.readInt();
        final int[] ids = new int[size];
        parcel.readIntArray(ids);
        final Parcelable[] states = parcel.readParcelableArray(loader);
        childStates = new SparseArray(size);
        // The id and state arrays are paired by index, so ids[i] is stored with states[i].
        for (int i = 0; i < size; i++) childStates.append(ids[i], states[i]);
    }

    public SavedState(Parcelable parcelable) {
        super(parcelable);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // A null childStates writes a count of 0 and two empty arrays. Reading that back yields an
        // empty SparseArray, not null.
        final int size = childStates != null ? childStates.size() : 0;
        parcel.writeInt(size);
        final int[] ids = new int[size];
        final Parcelable[] states = new Parcelable[size];
        for (int j = 0; j < size; j++) {
            ids[j] = childStates.keyAt(j);
            states[j] = (Parcelable) childStates.valueAt(j);
        }
        parcel.writeIntArray(ids);
        parcel.writeParcelableArray(states, flags);
    }
}
