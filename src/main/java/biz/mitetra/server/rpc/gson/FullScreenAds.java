/*
 * Carries one double for each of six fullscreen ad networks, including applift, filled from JSON
 * keys named like the private fields. The getters return 0.0 for any key the JSON omits.
 */
package biz.mitetra.server.rpc.gson;

public class FullScreenAds {
    private double iad;
    private double admob;
    private double inmobi;
    private double tapjoy;
    private double applift;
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

    
    public double getApplift() {
		return applift;
	}

    public double getAdcolony() {
		return adcolony;
	}

    @Override
    public String toString() {
        // Field order matches FullScreenPriorityAds, so both print in the same layout.
        return "iad: " + iad + " admob: " + admob + " inmobi: " + inmobi + " tapjoy: " + tapjoy + " applift: " + applift + " adcolony: " + adcolony;
    }
    
}
