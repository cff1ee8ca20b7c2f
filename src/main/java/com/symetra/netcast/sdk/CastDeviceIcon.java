package com.symetra.netcast.sdk;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Provides information about icons for a Cast device.
 */
public final class CastDeviceIcon implements Parcelable {
    /**
     * For width, height and depth, 0 means unknown. A null URI is allowed and survives parceling.
     */
    private Uri mImageUri;
    private int mWidth;
    private int mHeight;
    private int mDepth;

    /**
     * Describes the icon
     * @param width Width of the icon in pixels, may be 0 if unknown.
     * @param height Height of the icon in pixels, may be 0 if unknown.
     * @param depth Depth of the icon is bits per pixel, may be 0 if unknown.
     * @param url of the icon
     */
    public CastDeviceIcon(int width, int height, int depth, Uri url) {
        mWidth = width;
        mHeight = height;
        mDepth = depth;
        mImageUri = url;
    }

    /**
     * Returns the width of the icon in pixels, or 0 if unknown.
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Returns the height of the icon in pixels, or 0 if unknown.
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Gets the depth of the icon is bits per pixel, or 0 if unknown.
     */
    public int getDepth() {
        return mDepth;
    }

    /**
     * Gets the url of the icon.
     */
    public Uri getUrl() {
        return mImageUri;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of width, height, depth and URL text must match CastDeviceIcon(Parcel).
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mDepth);
        // The URI is written as a string, or as a null value when it is absent.
        dest.writeValue(mImageUri == null ? null : mImageUri.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CastDeviceIcon> CREATOR
        = new Creator<CastDeviceIcon>() {

        // Helpers that the Parcelable.Creator methods below delegate to.
        public CastDeviceIcon newInstance(Parcel source) {
            return new CastDeviceIcon(source);
        }

        public CastDeviceIcon[] createArray(int size) {
            return new CastDeviceIcon[size];
        }

        @Override
        public CastDeviceIcon[] newArray(int size) {
            return createArray(size);
        }

        @Override
        public CastDeviceIcon createFromParcel(Parcel source) {
            return newInstance(source);
        }
    };

    /**
     * Describes an icon from a parcel.
     */
    public CastDeviceIcon(Parcel parcel) {
        mWidth = parcel.readInt();
        mHeight = parcel.readInt();
        mDepth = parcel.readInt();
        // A null string leaves the image URI null.
        String urlString = (String)parcel.readValue(null);
        if (urlString != null) {
            mImageUri = Uri.parse(urlString);
        }
    }
};
