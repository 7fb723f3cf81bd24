/*
 * Plain holder for one row of the data table, with fields named after its columns. Omitted sync
 * defaults to "0" and omitted sort to 0, while the no-argument constructor leaves every string
 * null.
 */
package com.raldadex.appmanager.security.database;

public class Data {
    public String category;
    public String type;
    public String data1;
    public String data2;
    public String data3;
    public String sync;
    public int sort;

    public Data() {
        sort = 0;
    }

    public Data(String c, String t, String d1, String d2, String d3, String s, int so) {
        category = c;
        type = t;
        data1 = d1;
        data2 = d2;
        data3 = d3;
        sync = s;
        sort = so;
    }

    public Data(String c, String t, String d1, String d2, String d3, String s) {
        this(c, t, d1, d2, d3, s, 0);
    }

    public Data(String c, String t, String d1, String d2, String d3) {
        this(c, t, d1, d2, d3, "0");
    }

    public Data(String c, String t, String d1, String d2, String d3, int sort) {
        this(c, t, d1, d2, d3, "0", sort);
    }

    @Override
    public boolean equals(Object o) {
        // Equality looks only at data1, the same column the insert trigger treats as a duplicate
        // key, so rows differing only in category compare equal.
        return data1.equals( ((Data)o).data1 );

    }
}
