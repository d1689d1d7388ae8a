package biz.mitetra.server.rpc.gson;

/**
 * Json respond's error parser
 */
public class ErrorResponse {
    /**
     * code reads as 0 when the error JSON has no code key.
     */
    public int code;
    public String message;
    public AdsItem adsItem;
    public String responseDump;
}
