package com.symetra.netcast.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.net.Uri;
import android.os.Parcel;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastDeviceTest {

	static CastDevice device(String id, String name) throws Exception {
		CastDevice device = new CastDevice((Inet4Address) InetAddress.getByName("10.0.0.7"), 8009);
		device.setDeviceId(id);
		device.setFriendlyName(name);
		return device;
	}

	/**
	 * Depth is fixed at 24 and the URL carries the size, so copies of different icons can be told
	 * apart.
	 */
	static CastDeviceIcon icon(int width, int height) {
		return new CastDeviceIcon(width, height, 24, Uri.parse("http://10.0.0.7/" + width + "x" + height));
	}

	static CastDevice roundTrip(CastDevice device) {
		Parcel parcel = Parcel.obtain();
		device.writeToParcel(parcel, 0);
		// Reading starts at the current position, which the write left at the end; rewinding to 0
		// lets createFromParcel see the data.
		parcel.setDataPosition(0);
		return CastDevice.CREATOR.createFromParcel(parcel);
	}

	@Test
	public void deviceSurvivesAParcelRoundTrip() throws Exception {
		CastDevice device = device("id-1", "Living Room");
		device.setManufacturer("Maker");
		device.setModelName("Box");
		device.setApplicationUrl(Uri.parse("http://10.0.0.7/apps"));
		// The second icon has zero sizes and a null Uri, which checks that a missing URL survives
		// the trip.
		device.setIcons(new ArrayList<CastDeviceIcon>(Arrays.asList(icon(32, 32), new CastDeviceIcon(0, 0, 0, null))));

		CastDevice copy = roundTrip(device);

		assertEquals("id-1", copy.getDeviceId());
		assertEquals("10.0.0.7", copy.getIpAddress().getHostAddress());
		assertEquals(8009, copy.getPort());
		assertEquals("Living Room", copy.getFriendlyName());
		assertEquals("Maker", copy.getManufacturer());
		assertEquals("Box", copy.getModelName());
		assertEquals(Uri.parse("http://10.0.0.7/apps"), copy.getApplicationUrl());
		assertEquals(2, copy.getIcons().size());
		CastDeviceIcon first = copy.getIcons().get(0);
		assertEquals(Arrays.asList(32, 32, 24), Arrays.asList(first.getWidth(), first.getHeight(), first.getDepth()));
		assertEquals(Uri.parse("http://10.0.0.7/32x32"), first.getUrl());
		assertNull(copy.getIcons().get(1).getUrl());

		// A device with no address and no application URL comes back with both still null.
		CastDevice bare = roundTrip(new CastDevice(null, 1));
		assertNull(bare.getIpAddress());
		assertNull(bare.getApplicationUrl());
		assertEquals(1, bare.getPort());
	}

	@Test
	public void getIconPrefersTheSmallestLargerThenTheLargestSmaller() throws Exception {
		CastDevice device = device("id", "TV");
		// A device with no icons yields null.
		assertNull(device.getIcon(64, 64));
		CastDeviceIcon small = icon(32, 32), medium = icon(48, 48), large = icon(96, 96), huge = icon(128, 128);
		device.setIcons(new ArrayList<CastDeviceIcon>(Arrays.asList(small, huge, large, medium)));
		// For 64x64, both 96 and 128 are large enough, and the smaller, 96, wins, although the
		// list is not in size order.
		assertSame(large, device.getIcon(64, 64));
		assertSame(small, device.getIcon(0, 64));
		device.setIcons(new ArrayList<CastDeviceIcon>(Arrays.asList(small, medium)));
		// With only 32 and 48, both below 64, the larger one, 48, is chosen.
		assertSame(medium, device.getIcon(64, 64));
		CastDeviceIcon wide = icon(100, 40);
		device.setIcons(new ArrayList<CastDeviceIcon>(Arrays.asList(wide, icon(40, 100))));
		// Between 100x40 and 40x100, whose areas are equal, the 100x40 icon is expected.
		assertSame(wide, device.getIcon(64, 64));
	}

	@Test
	public void devicesSortByNameAndEqualByIdAlone() throws Exception {
		List<CastDevice> devices = new ArrayList<CastDevice>(Arrays.asList(
				device("3", "kitchen"), device("1", "Living Room"), device("2", "Bedroom")));
		// Bedroom, kitchen, Living Room: kitchen before Living Room shows case is ignored, since
		// plain String order puts every capital before k.
		devices.sort(CastDevice.FRIENDLY_NAME_COMPARATOR);
		assertEquals("Bedroom", devices.get(0).getFriendlyName());
		assertEquals("kitchen", devices.get(1).getFriendlyName());

		CastDevice elsewhere = new CastDevice((Inet4Address) InetAddress.getByName("10.0.0.8"), 1);
		elsewhere.setDeviceId("1");
		// Equality goes by device id alone: a different address, port and name still compare equal
		// and hash alike.
		assertEquals(device("1", "Living Room"), elsewhere);
		assertEquals(device("1", "x").hashCode(), elsewhere.hashCode());
		assertNotEquals(device("1", "TV"), device("2", "TV"));
		// A null id equals only another null id, checked in both directions, and hashes to 0.
		assertNotEquals(device(null, "TV"), device("2", "TV"));
		assertNotEquals(device("2", "TV"), device(null, "TV"));
		assertEquals(device(null, "TV"), device(null, "Radio"));
		assertEquals(0, device(null, "TV").hashCode());
	}
}
