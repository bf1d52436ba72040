package com.torlarix.loadtime;

/**
 * One ledger entry. isDue is true for a due (baki) and false for a deposit (joma).
 */
public class LedgerCustomerModel {
    private String title;
    private String date;
    private String amount;
    private boolean isDue;
    private String note;

    public LedgerCustomerModel(String title, String date, String amount, boolean isDue, String note) {
        this.title = title;
        this.date = date;
        this.amount = amount;
        this.isDue = isDue;
        this.note = note;
    }

    public String getTitle() { return title; }
    public String getDate() { return date; }
    public String getAmount() { return amount; }
    public boolean isDue() { return isDue; }
    public String getNote() { return note; }
}
