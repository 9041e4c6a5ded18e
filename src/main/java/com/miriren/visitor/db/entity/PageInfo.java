package com.miriren.visitor.db.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 分页数据: rows holds one page, total the number of rows on all pages.
 */
public class PageInfo<T> implements Serializable {
    ArrayList<T> rows;
    int total;

    public ArrayList<T> getRows() {
        return rows;
    }

    public int getTotal() {
        return total;
    }
}
