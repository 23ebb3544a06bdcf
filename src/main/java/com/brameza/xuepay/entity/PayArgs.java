/*
 * Read-only holder: Gson sets the private fields by reflection, so there are no setters. Each
 * getter returns null when its key was absent.
 */
package com.brameza.xuepay.entity;

/**
 * The bill of an ICBC payment (the page's biz_content, read with Gson: payAmount, amount, shopName).
 */
public class PayArgs {
    private String payAmount;
    private String amount;
    private String shopName;

    public String getPayAmount() {
        return payAmount;
    }

    public String getAmount() {
        return amount;
    }

    public String getShopName() {
        return shopName;
    }
}
