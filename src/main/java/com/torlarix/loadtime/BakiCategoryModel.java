package com.torlarix.loadtime;

/**
 * One category chip on the due and deposit screens: its name and its colour as sent by the server.
 */
public class BakiCategoryModel {
    private String name;
    private String color;

    public BakiCategoryModel(String name, String color) {
        this.name = name;
        this.color = color;
    }

    public String getName() { return name; }
}
