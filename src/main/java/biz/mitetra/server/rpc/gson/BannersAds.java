/*
 * Carries one double per banner ad network, set from JSON keys named like the private fields and
 * read only through getters. An absent key reads as 0.0.
 */
package biz.mitetra.server.rpc.gson;

public class BannersAds {
    private double iad;
    private double admob;
    private double inmobi;
    private double tapjoy;
    private double adcolony;

    public double getIad() {
        return iad;
    }

    public double getAdmob() {
        return admob;
    }

    
    public double getInmobi() {
		return inmobi;
	}

    public double getTapjoy() {
		return tapjoy;
	}

    public double getAdcolony() {
		return adcolony;
	}

    @Override
    public String toString() {
        // Same key: value layout as FullScreenAds, but without applift.
        return "iad: " + iad + " admob: " + admob + " inmobi: " + inmobi + " tapjoy: " + tapjoy + " adcolony: " + adcolony;
    }
    
}
