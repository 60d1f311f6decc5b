// Stand-in for the ID-card reader's card: a Parcelable with no fields, as nothing here reads one.
package com.synjones.idcard;

import android.os.Parcel;
import android.os.Parcelable;

public class IDCardInfo implements Parcelable {
    public static final Creator<IDCardInfo> CREATOR = new Creator<IDCardInfo>() {
        @Override
        public IDCardInfo createFromParcel(Parcel in) {
            return new IDCardInfo();
        }

        @Override
        public IDCardInfo[] newArray(int size) {
            return new IDCardInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
