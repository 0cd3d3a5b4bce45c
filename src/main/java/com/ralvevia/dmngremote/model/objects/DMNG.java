/*
 * Holds one DMNG entry: its id, name, SSID, password and IP address. It is a Parcelable so it can
 * be passed in Intent extras and fragment arguments. writeToParcel and the Parcel constructor must
 * keep the same order of the four strings. mId is not written to the parcel, so a copy rebuilt
 * from a Parcel has id 0.
 */
package com.ralvevia.dmngremote.model.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class DMNG implements Parcelable {

	/**
	 * Stays 0 unless setId is called; it is not parcelled.
	 */
	private int mId;
	private String mName, mSsid, mPassword, mIpAddress;

	// Empty constructor
	public DMNG() {}

	// Constructor
	public DMNG(String name, String Ssid, String password, String IP_address) {
		this.mName = name;
		this.mSsid = Ssid;
		this.mPassword = password;
		this.mIpAddress = IP_address;
	}

	/**
	 * Reads the strings in the order writeToParcel writes them: name, SSID, password, IP address.
	 */
	public DMNG(Parcel parcel) {
		this.mName = parcel.readString();
		this.mSsid = parcel.readString();
		this.mPassword = parcel.readString();
		this.mIpAddress = parcel.readString();
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getSsid() {
		return mSsid;
	}

	public void setSsid(String Ssid) {
		this.mSsid = Ssid;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	public String getIpAddress() {
		return mIpAddress;
	}

	public void setIpAddress(String IpAddress) {
		this.mIpAddress = IpAddress;
	}

	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {

		// Any change to this order must be made in the Parcel constructor as well.
		parcel.writeString(mName);
		parcel.writeString(mSsid);
		parcel.writeString(mPassword);
		parcel.writeString(mIpAddress);
	}

	/**
	 * Android looks up this static field by name to rebuild DMNG instances from a Parcel.
	 */
	public static final Parcelable.Creator<DMNG> CREATOR = new Creator<DMNG>(){
		@Override
		public DMNG createFromParcel(Parcel source) {
			return new DMNG(source);
		}
		@Override
		public DMNG[] newArray(int size) {
			return new DMNG[size];
		}
	};

	/**
	 * The password is left out, since this string is written to the log.
	 */
	@Override
	public String toString() {
		return "DMNG{" + "id=" + mId + ", name='" + mName + '\'' +
				", SSID='" + mSsid + '\'' +
				", IP_address='" + mIpAddress + '\'' + '}';
	}
}
