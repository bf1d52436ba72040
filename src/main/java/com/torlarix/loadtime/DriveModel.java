/*
 * Holds one offer exactly as parsed from the server: seven strings set once in the constructor and
 * read through getters.
 */
package com.torlarix.loadtime;

/**
 * One operator offer. Price and commission stay as the strings received.
 */
public class DriveModel {
    private String id;
    private String name;
    /**
     * Nothing is converted to a number, so any caller that needs arithmetic on price or comm has
     * to parse them itself.
     */
    private String price;
    private String operator;
    private String comm;
    private String type;
    private String note;

    public DriveModel(String id, String name, String price, String operator, String comm, String type, String note) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.operator = operator;
        this.comm = comm;
        this.type = type;
        this.note = note;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getPrice() { return price; }
    public String getOperator() { return operator; }
    public String getComm() { return comm; }
    public String getType() { return type; }
    public String getNote() { return note; }
}
