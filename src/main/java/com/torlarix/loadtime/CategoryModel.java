/*
 * Holds one category row as strings, exactly as read from the list JSON. CategoryFragment builds
 * one per array entry and reads its name when confirming a delete.
 */
package com.torlarix.loadtime;

public class CategoryModel {
    private String name;          // ক্যাটাগরির নাম
    private String customerCount; // মোট কাস্টমার সংখ্যা
    /**
     * Kept as the raw string from the server and not parsed here.
     */
    private String colorCode;
    private String baki;          // মোট বাকি (Due)
    private String joma;          // মোট জমা

    /**
     * The parameter order is name, customerCount, baki, joma, colorCode, which differs from the
     * field order. Callers must pass the colour last.
     */
    public CategoryModel(String name, String customerCount, String baki, String joma, String colorCode) {
        this.name = name;
        this.customerCount = customerCount;
        this.colorCode = colorCode;
        this.baki = baki;
        this.joma = joma;
    }

    // Getters
    public String getName() { return name; }
    public String getCustomerCount() { return customerCount; }
    public String getBaki() { return baki; }
    public String getJoma() { return joma; }
    public String getColorCode() { return colorCode; }

    public void setName(String name) { this.name = name; }
    public void setCustomerCount(String customerCount) { this.customerCount = customerCount; }
    public void setBaki(String baki) { this.baki = baki; }
    public void setJoma(String joma) { this.joma = joma; }
    public void setColorCode(String colorCode) { this.colorCode = colorCode; }


}
