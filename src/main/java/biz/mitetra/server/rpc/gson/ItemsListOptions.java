/*
 * Holds the single option of an items list reply. disablePayments is an int that stays 0 when the
 * key is absent.
 */
package biz.mitetra.server.rpc.gson;

public class ItemsListOptions {
	 public int disablePayments;
}
