// Stand-in for the Facebook Audience Network SDK's Ad: the ad passed to listener callbacks.
package com.facebook.ads;

public interface Ad {
}
