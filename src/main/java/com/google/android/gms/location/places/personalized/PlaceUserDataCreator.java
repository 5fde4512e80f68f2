/*
 * Turns PlaceUserData into a parcel and back, with each field under a numeric tag: 1 is the
 * account name, 2 the place id, 3 to 5 the lists of jm, jk and jo, and 1000 the version code. The
 * static writer a and createFromParcel must use the same tags, because the reader picks each field
 * by its tag and not by its position.
 */
package com.google.android.gms.location.places.personalized;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.a;
import com.google.android.gms.common.internal.safeparcel.b;
import com.google.android.gms.internal.jk;
import com.google.android.gms.internal.jm;
import com.google.android.gms.internal.jo;

import java.util.ArrayList;

public class PlaceUserDataCreator implements Parcelable.Creator<PlaceUserData> {
    public static final int CONTENT_DESCRIPTION = 0;

    /**
     * Writes every field between the position returned by b.B and the closing b.G call. The order
     * of the calls here does not matter to createFromParcel, which matches on tags.
     */
    static void a(PlaceUserData placeUserData, Parcel dest, int flags) {
        int headerPosition = b.B(dest);
        b.a(dest, 1, placeUserData.getUserAccountName(), false);
        b.c(dest, 1000, placeUserData.xJ);
        b.a(dest, 2, placeUserData.getPlaceId(), false);
        b.b(dest, 3, placeUserData.iX(), false);
        b.b(dest, 4, placeUserData.iY(), false);
        b.b(dest, 5, placeUserData.iZ(), false);
        b.G(dest, headerPosition);
    }

    @Override
    public PlaceUserData createFromParcel(Parcel in) {
        int end = a.A(in);
        // Fields missing from the parcel keep these defaults: versionCode 0, and null for both
        // strings and all three lists.
        int versionCode = 0;
        ArrayList field5List = null;
        ArrayList field4List = null;
        ArrayList field3List = null;
        String placeId = null;
        String userAccountName = null;
        // Reads tagged entries until the position reaches end. If a tag appears twice, the later
        // value wins, and any tag not listed here is passed to a.b.
        while (in.dataPosition() < end) {
            int header = a.z(in);
            switch (a.aq(header)) {
                case 1:
                    userAccountName = a.o(in, header);
                    break;
                case 2:
                    placeId = a.o(in, header);
                    break;
                case 3:
                    field3List = a.c(in, header, jm.CREATOR);
                    break;
                case 4:
                    field4List = a.c(in, header, jk.CREATOR);
                    break;
                case 5:
                    field5List = a.c(in, header, jo.CREATOR);
                    break;
                case 1000:
                    versionCode = a.g(in, header);
                    break;
                default:
                    a.b(in, header);
                    break;
            }
        }
        // Only a read that stops exactly at end builds the object. Running past end throws instead
        // of returning a partly filled result.
        if (in.dataPosition() == end) {
            return new PlaceUserData(versionCode, userAccountName, placeId, field3List, field4List, field5List);
        }
        throw new a.a_2("Overread allowed size end=" + end, in);
    }

    @Override
    public PlaceUserData[] newArray(int size) {
        return new PlaceUserData[size];
    }
}
