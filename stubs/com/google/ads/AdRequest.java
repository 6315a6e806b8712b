// Stand-in for the old AdMob SDK's AdRequest: only what this app calls. It serves no ads.
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public enum ErrorCode {
		NO_FILL
	}

	// Test devices matter only to a real ad server.
	public void addTestDevice(String testDevice) {
	}
}
