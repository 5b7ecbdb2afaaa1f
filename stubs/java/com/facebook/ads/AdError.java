// Stand-in for the Facebook Audience Network SDK's AdError: the error a listener is told of. The
// stand-in's ads never fail, and the app reads nothing from it.
package com.facebook.ads;

public class AdError {
}
