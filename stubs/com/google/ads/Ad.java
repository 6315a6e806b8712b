// Stand-in for the old AdMob SDK's Ad (the SDK is served by no reachable registry): only what
// this app calls. It serves no ads.
package com.google.ads;

public interface Ad {
}
