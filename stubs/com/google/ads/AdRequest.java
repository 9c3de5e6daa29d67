/* Stand-in for the old AdMob SDK request: carries nothing, as no ad is fetched. */
package com.google.ads;

public class AdRequest {
}
