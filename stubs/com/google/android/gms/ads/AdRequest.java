/*
 * Stand-in for the ad service's request, which is not rebuilt here: the builder takes the test
 * device and builds an empty request for the stand-in AdView.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "emulator";

	private AdRequest() {
	}

	public static final class Builder {

		/**
		 * The device id is ignored here, unlike the real builder, which records it as a test
		 * device.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
