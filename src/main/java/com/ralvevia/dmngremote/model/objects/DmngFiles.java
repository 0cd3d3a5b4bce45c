/*
 * Describes one file or directory entry: its name, size and type, the year and hour of last
 * change, an icon resource and its forward state. It is a Parcelable, so it can be passed between
 * components. The two full constructors normalise the type and pick an icon from it. The
 * three-argument constructor sets only the name and forward fields, for status updates. The
 * FORWARD_STATUS values are plain ints, and the full constructors start each entry at
 * FORWARD_STATUS_NONE.
 */
package com.ralvevia.dmngremote.model.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvevia.dmngremote.R;

public class DmngFiles implements Parcelable {

    /**
     * -1 means no forward has started; 0, 1 and 2 mark forwarding, success and error.
     */
    public static final int FORWARD_STATUS_NONE = -1;
    public static final int FORWARD_STATUS_FORWARDING = 0;
    public static final int FORWARD_STATUS_SUCCESS = 1;
    public static final int FORWARD_STATUS_ERROR = 2;


    private String mName;
    private int mForwardStatus;
    /**
     * Set only by the constructor and setter; no range is enforced here.
     */
    private int mForwardProgress;
    /**
     * Drawable resource id chosen from the type, or 0 when the type was never set.
     */
    private int mImgIcon;
    /**
     * Length is kept as the string it was given, not as a number.
     */
    private String mLength, mType;
    private String mYearLastModified;
    private String mHourLastModified;

    public DmngFiles() {
    }

    public DmngFiles(String name, String yearLastModified, String hourLastModified, String length, String type) {
        this.mName = name;
        this.mLength = length;
        // Any one-character type, whatever the character, is stored as "directory".
        if (type.length() == 1) {
            this.mType = "directory";
        } else {
            this.mType = type;
        }
        this.mYearLastModified = yearLastModified;
        this.mHourLastModified = hourLastModified;
        this.mForwardStatus = FORWARD_STATUS_NONE;
        // Checks run in order video, directory, image, by substring. For example, "video/mp4" gets
        // the play icon, "image/png" the picture icon and "application/pdf" the file icon; a type
        // containing both "video" and "image" gets the video icon.
        if (this.mType.contains("video"))
            this.mImgIcon = R.drawable.ic_action_play_over_video;
        else if (this.mType.contains("directory"))
            this.mImgIcon = R.drawable.ic_action_collection;
        else if (this.mType.contains("image"))
            this.mImgIcon = R.drawable.ic_action_picture;
        else
            this.mImgIcon = R.drawable.ic_action_file;
    }

    /**
     * Same as the constructor above, except that it also takes a starting forward progress.
     */
    public DmngFiles(String name, String yearLastModified, String hourLastModified, String length, String type, int forwardProgress) {
        this.mName = name;
        this.mLength = length;
        if (type.length() == 1) {
            this.mType = "directory";
        } else {
            this.mType = type;
        }
        this.mYearLastModified = yearLastModified;
        this.mHourLastModified = hourLastModified;
        this.mForwardStatus = FORWARD_STATUS_NONE;
        this.mForwardProgress = forwardProgress;
        if (this.mType.contains("video"))
            this.mImgIcon = R.drawable.ic_action_play_over_video;
        else if (this.mType.contains("directory"))
            this.mImgIcon = R.drawable.ic_action_collection;
        else if (this.mType.contains("image"))
            this.mImgIcon = R.drawable.ic_action_picture;
        else
            this.mImgIcon = R.drawable.ic_action_file;
    }

    // used to update file forward status
    public DmngFiles(String name, int forwardStatus, int forwardProgress) {
        // mType and the date fields stay null and mImgIcon stays 0 for entries built this way.
        this.mName = name;
        this.mForwardStatus = forwardStatus;
        this.mForwardProgress = forwardProgress;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; the two must change
     * together.
     */
    private DmngFiles(Parcel in) {
        mName = in.readString();
        mForwardStatus = in.readInt();
        mForwardProgress = in.readInt();
        mImgIcon = in.readInt();
        mLength = in.readString();
        mType = in.readString();
        mYearLastModified = in.readString();
        mHourLastModified = in.readString();

    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getForwardStatus() {
        return mForwardStatus;
    }


    public void setForwardStatus(int forwardStatus) {
        this.mForwardStatus = forwardStatus;
    }

    public int getForwardProgress() {
        return mForwardProgress;
    }

    public void setForwardProgress(int forwardProgress) {
        this.mForwardProgress = forwardProgress;
    }

    public String getLength() {
        return mLength;
    }

    public String getType() {
        return mType;
    }

    public String getYearLastModified() {
        return mYearLastModified;
    }

    public String getHourLastModified() {
        return mHourLastModified;
    }

    public int getImgIcon() {
        return mImgIcon;
    }

    @Override
    public String toString() {
        // Shows only the name and the forward fields.
        return "DmngFiles{" +
                "mName='" + mName + '\'' +
                ", mForwardStatus=" + mForwardStatus +
                ", mForwardProgress=" + mForwardProgress +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeInt(mForwardStatus);
        dest.writeInt(mForwardProgress);
        dest.writeInt(mImgIcon);
        dest.writeString(mLength);
        dest.writeString(mType);
        dest.writeString(mYearLastModified);
        dest.writeString(mHourLastModified);
    }


    /**
     * Android looks up this static field by name to rebuild entries and arrays of them from a
     * Parcel.
     */
    public static final Creator<DmngFiles> CREATOR = new Creator<DmngFiles>() {
        @Override
        public DmngFiles createFromParcel(Parcel in) {
            return new DmngFiles(in);
        }

        @Override
        public DmngFiles[] newArray(int size) {
            return new DmngFiles[size];
        }
    };
}
