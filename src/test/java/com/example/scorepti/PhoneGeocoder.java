package com.example.scorepti;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's geocoding service, shared by every Geocoder the app creates (Robolectric's answers
 * per instance): the address of the place the test puts the phone at.
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {

	static final List<Address> addresses = new ArrayList<Address>();

	static void at(String street, String city) {
		Address address = new Address(Locale.FRANCE);
		address.setAddressLine(0, street);
		address.setAddressLine(1, city);
		addresses.clear();
		addresses.add(address);
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		return new ArrayList<Address>(addresses.subList(0, Math.min(maxResults, addresses.size())));
	}
}
