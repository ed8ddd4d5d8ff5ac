/*
 * Exposes two fixed list view-type codes, item 0 and header 1, only through static getters.
 */
package com.solnevel.ios13.adapter;

/**
 * константы типов элементов списка
 */
public final class ContactViewTypes {


    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    public static final int getHeaderType() {
        return TYPE_HEADER;
    }

    public static final int getItemType() {
        return TYPE_ITEM;
    }

}
