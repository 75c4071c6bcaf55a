/*
 * Immutable pair of product id and display price, built by InAppServiceConnection from a Play
 * Store details entry.
 */
package com.torromex.sqba;

public class PurshaseItem {
    private String mSku;
    public String getSku() {
        return this.mSku;
    }
    private String mPrice;
    public String getPrice() {
        return this.mPrice;
    }

    public PurshaseItem(String sku, String price) {
        this.mSku = sku;
        this.mPrice = price;
    }
}
