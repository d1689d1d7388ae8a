/*
 * Holds a subscription check result: an active flag and the time_start_mc and time_end_mc longs,
 * filled from JSON keys with the same names.
 */
package biz.mitetra.server.rpc.gson;

public class CheckSubscriptionItem {
    public boolean active;
    public long time_start_mc;
    public long time_end_mc;
    
    @Override
    public String toString() {
        return "CheckSubscriptionItem{" +
                "active=" + active +
                ", time_start_mc=" + time_start_mc +
                ", time_end_mc=" + time_end_mc +
                '}';
    }
}
