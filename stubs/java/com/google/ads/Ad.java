// Stand-in for the legacy AdMob SDK (com.google.ads): the ad type its listener is told about.
package com.google.ads;

public interface Ad {
}
