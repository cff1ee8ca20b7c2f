package com.symetra.netcast.sdk;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Describes a cast device.
 */
public class CastDevice implements Parcelable {

    /**
     * A comparator used to sort devices by friendly name for presentation to the user.
     * Compares names case insensitively.
     */
    public static final Comparator<CastDevice> FRIENDLY_NAME_COMPARATOR =
            new ComparatorImpl();

    /**
     * Compares the friendly names of two devices without regard to case. Both devices must have a
     * non-null friendly name, or compareToIgnoreCase throws NullPointerException.
     */
    private static final class ComparatorImpl implements Comparator<CastDevice> {

        @Override
        public int compare(CastDevice lhs, CastDevice rhs) {
            return lhs.getFriendlyName().compareToIgnoreCase(rhs.getFriendlyName());
        }
    }

    /**
     * Describes a cast device.
     *
     * @param ipAddress IP address of the cast device.
     * @param port Port of the cast device.
     */
    public CastDevice(Inet4Address ipAddress, int port) {
        // The icon list starts empty rather than null, so getIcon, getIcons and hasIcons work
        // before setIcons is called.
        mPort = port;
        mIpAddress = ipAddress;
        mIcons = new ArrayList<CastDeviceIcon>(0);
    }

    private String mDeviceId;
    private InetAddress mIpAddress;
    private int mPort;

    private boolean isAp;

    private String mFriendlyName;
    private String mManufacturer;
    private String mModelName;
    private Uri mApplicationUrl;
    private ArrayList<CastDeviceIcon> mIcons;

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    /**
     * Gets the device id
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    public void setPort(int port) {
        mPort = port;
    }

    /**
     * Gets the port
     */
    public int getPort() {
        return mPort;
    }

    /**
     * Gets the IP address of the device.
     */
    public InetAddress getIpAddress() {
        return mIpAddress;
    }

    public void setFriendlyName(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    /**
     * Gets the friendly name of the device. For example,
     * "Living Room".
     */
    public String getFriendlyName() {
        return mFriendlyName;
    }

    public void setManufacturer(String manufacturer) {
        mManufacturer = manufacturer;
    }

    /**
     * Gets the manufacturer's name. For example, "Google Inc.".
     */
    public String getManufacturer() {
        return mManufacturer;
    }

    public void setModelName(String modelName) {
        mModelName = modelName;
    }

    /**
     * Gets the model name of the devices. For example,
     * "Nexus 7" or "Foo Corporation ChromeCast".
     */
    public String getModelName() {
        return mModelName;
    }

    public void setApplicationUrl(Uri applicationUrl) {
        mApplicationUrl = applicationUrl;
    }

    public Uri getApplicationUrl() {
        return mApplicationUrl;
    }

    /**
     * The list is stored as given, not copied. Later changes to it show through getIcons, and
     * passing null makes hasIcons and getIcon throw.
     */
    public void setIcons(ArrayList<CastDeviceIcon> icons) {
        mIcons = icons;
    }

    /**
     * This is a read-only view of the stored list, not a snapshot, so it reflects later changes to
     * that list.
     */
    public List<CastDeviceIcon> getIcons() {
        return Collections.unmodifiableList(mIcons);
    }

    /**
     * Returns null only when there are no icons. A non-positive preferred width or height returns
     * the first icon. For icons 32x32, 48x48 and 96x96 with a preferred size of 64x64, this
     * returns 96x96. With only 32x32 and 48x48 it returns 48x48.
     */
    public CastDeviceIcon getIcon(int preferredWidth, int preferredHeight) {
        if (mIcons.isEmpty()) {
            return null;
        }

        if (preferredWidth <= 0 || preferredHeight <= 0) {
            return mIcons.get(0);
        }

        // Look for an icon that is larger than the preferred size
        // with the smallest possible size above the preferred size.
        // If not present, then look for an icon that is smaller
        // than the preferred size with the largest possible size
        // below the preferred size.
        CastDeviceIcon bigger = null;
        CastDeviceIcon smaller = null;
        Iterator<CastDeviceIcon> it = mIcons.iterator();
        while (it.hasNext()) {
            final CastDeviceIcon icon = it.next();
            final int width = icon.getWidth();
            final int height = icon.getHeight();

            // An icon that is above the preferred size in one dimension and below it in the other
            // joins neither group. With only such icons, for example 100x40 when 64x64 is
            // preferred, the first icon is returned.
            if (width >= preferredWidth && height >= preferredHeight) {
                // The current choice is replaced only when the new icon is strictly smaller in
                // both dimensions. On ties or mixed sizes the earlier icon stays.
                if (bigger == null ||
                        (bigger.getWidth() > width && bigger.getHeight() > height)) {
                    bigger = icon;
                }
            } else if (width < preferredWidth && height < preferredHeight) {
                if (smaller == null ||
                        (smaller.getWidth() < width && smaller.getHeight() < height)) {
                    smaller = icon;
                }
            }
        }
        final CastDeviceIcon result;
        if (bigger != null) {
            result = bigger;
        } else if (smaller != null) {
            result = smaller;
        } else {
            // No icon matched either way, just return the first one.
            result = mIcons.get(0);
        }
        return result;
    }

    public boolean isAp() {
        return isAp;
    }

    public void setAp(boolean isAp) {
        this.isAp = isAp;
    }

    public boolean hasIcons() {
        return !mIcons.isEmpty();
    }


    @Override
    public String toString() {
        return mFriendlyName + " (" + mDeviceId + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity rests on the device id alone. Two devices whose ids are both null are equal,
        // whatever their addresses or names.
        if (obj == this) return true;
        if (!(obj instanceof CastDevice)) return false;
        CastDevice other = (CastDevice)obj;
        if (getDeviceId() == null) {
            if (other.getDeviceId() == null) {
                return true;
            }

            return false;
        }

        return getDeviceId().equals(other.getDeviceId());
    }

    @Override
    public int hashCode() {
        // Null ids hash to 0, which keeps this consistent with equals.
        if (mDeviceId == null) {
            return 0;
        }

        return mDeviceId.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match CastDevice(Parcel) exactly. isAp is not written, so a device
        // read back from a parcel has it false.
        dest.writeValue(mDeviceId);
        // The address travels as its text form, or as a null value when it is unset.
        dest.writeValue(mIpAddress == null ? null : mIpAddress.getHostAddress());
        dest.writeInt(mPort);
        dest.writeValue(mFriendlyName);
        dest.writeValue(mManufacturer);
        dest.writeValue(mModelName);
        // Uri.writeToParcel also handles a null Uri, and Uri.CREATOR reads it back in the
        // constructor below.
        Uri.writeToParcel(dest, mApplicationUrl);
        dest.writeList(mIcons);
    }

    public static final Parcelable.Creator<CastDevice> CREATOR =
            new Parcelable.Creator<CastDevice>() {

        @Override
        public CastDevice[] newArray(int size) {
            return new CastDevice[size];
        }

        @Override
        public CastDevice createFromParcel(Parcel parcel) {
            return new CastDevice(parcel);
        }
    };

    /**
     * Describes a cast device from a parcel.
     */
    public CastDevice(Parcel parcel) {
        // Reads fields in the same order that writeToParcel wrote them.
        mDeviceId = (String)parcel.readValue(null);
        String ipAddressString = (String)parcel.readValue(null);
        if (ipAddressString != null) {
            try {
                // The text here is a literal address, so getByName parses it without a name
                // lookup. Anything that is not IPv4, or fails to parse, leaves the address null.
                InetAddress inet = InetAddress.getByName(ipAddressString);
                if (inet instanceof Inet4Address) {
                    mIpAddress = inet;
                }
            } catch (UnknownHostException e) {
                // Ignored.
            }
        }
        mPort = parcel.readInt();
        mFriendlyName = (String)parcel.readValue(null);
        mManufacturer = (String)parcel.readValue(null);
        mModelName = (String)parcel.readValue(null);
        mApplicationUrl = Uri.CREATOR.createFromParcel(parcel);
        mIcons = new ArrayList<CastDeviceIcon>(1);
        // The class loader of CastDeviceIcon is needed so the list entries can be rebuilt as
        // CastDeviceIcon objects.
        parcel.readList(mIcons, CastDeviceIcon.class.getClassLoader());
    }
}
