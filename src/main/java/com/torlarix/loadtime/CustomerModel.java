package com.torlarix.loadtime;

/**
 * One row of the customer list. The amount is the customer's due as the server sends it.
 */
public class CustomerModel {
    private String name;
    private String mobile;
    private String amount;
    private String lastTransaction;
    private String initial;

    public CustomerModel(String name, String mobile, String amount, String lastTransaction, String initial) {
        this.name = name;
        this.mobile = mobile;
        this.amount = amount;
        this.lastTransaction = lastTransaction;
        this.initial = initial;
    }

    public String getName() { return name; }
    public String getMobile() { return mobile; }
    public String getAmount() { return amount; }
    public String getLastTransaction() { return lastTransaction; }
    public String getInitial() { return initial; }
}
