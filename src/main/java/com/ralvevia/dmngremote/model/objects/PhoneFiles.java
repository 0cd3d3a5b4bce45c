/*
 * Carries one file's metadata (name, path, size, duration, last-modified time and an icon bitmap),
 * plus a forwarding status and progress that callers update through setters. Sorting with
 * compareTo puts newer files first and breaks ties by name, ignoring case. Parcelling writes every
 * field except the icon, in an order that the private Parcel constructor must read back exactly.
 */
package com.ralvevia.dmngremote.model.objects;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class PhoneFiles implements Comparable<PhoneFiles>, Parcelable {

    public static final int FORWARD_STATUS_NONE = -1;
    public static final int FORWARD_STATUS_FORWARDING = 0;
    public static final int FORWARD_STATUS_SUCCESS = 1;
    public static final int FORWARD_STATUS_ERROR = 2;

    private String mName;
    private String mPath;
    private long mLength;
    private long mDuration;
    private long mLastModified;
    private Bitmap imgIcon;
    private int mForwardStatus;
    private int mForwardProgress;

    public PhoneFiles(String name, String path, long length, long duration, long lastModified, Bitmap aIcon) {
        mName = name;
        mPath = path;
        mLength = length;
        mDuration = duration;
        mLastModified = lastModified;
        imgIcon = aIcon;
    }

    /**
     * Duration is not set here, so it stays 0 for objects built with this constructor.
     */
    public PhoneFiles(String name, String path, long length, long lastModified, Bitmap aIcon) {
        mName = name;
        mPath = path;
        mLength = length;
        mLastModified = lastModified;
        imgIcon = aIcon;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public int getForwardStatus() {
        return mForwardStatus;
    }

    public void setForwardStatus(int forwardStatus) {
        mForwardStatus = forwardStatus;
    }

    public int getForwardProgress() {
        return mForwardProgress;
    }

    public void setForwardProgress(int forwardProgress) {
        mForwardProgress = forwardProgress;
    }

    public long getLength() {
        return mLength;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getLastModified() {
        return mLastModified;
    }

	public Bitmap getImgIcon() {
		return imgIcon;
	}


	// Explain how to compare two of our objects, which is used to sort the files.
    @Override
    public int compareTo(PhoneFiles another) {
        // Only this object's name is checked; the other object's name is read only when both times
        // are equal. Example: times 2000 and 1000 give -1, so the 2000 file comes first. With
        // equal times, names "b" and "A" compare "b" with "a", which is positive, so "A" comes
        // first.
        if (mName == null) throw new IllegalArgumentException();

        // we want to sort from newer to older, so reverse the comparison of the milliseconds.
        return (mLastModified < another.getLastModified()) ? 1 : ((mLastModified > another.getLastModified()) ? -1
                : mName.toLowerCase(Locale.getDefault()).compareTo(another.getName().toLowerCase(Locale.getDefault())));
    }

    public static final Creator<PhoneFiles> CREATOR = new Creator<PhoneFiles>() {
        @Override
        public PhoneFiles createFromParcel(Parcel in) {return new PhoneFiles(in);}

        @Override
        public PhoneFiles[] newArray(int size) {
            return new PhoneFiles[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side alone
     * shifts every later value. The icon is never read, so it is null on recreated objects.
     */
    private PhoneFiles(Parcel in) {
        mName = in.readString();
        mPath = in.readString();
        mForwardStatus = in.readInt();
        mForwardProgress = in.readInt();
        mLength = in.readLong();
        mDuration = in.readLong();
        mLastModified = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Each write pairs with the read at the same position in the Parcel constructor, and the
        // Bitmap icon is skipped.
        dest.writeString(mName);
        dest.writeString(mPath);
        dest.writeInt(mForwardStatus);
        dest.writeInt(mForwardProgress);
        dest.writeLong(mLength);
        dest.writeLong(mDuration);
        dest.writeLong(mLastModified);
    }

}
