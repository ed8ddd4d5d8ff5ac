/*
 * Wraps a RecyclerView row view with no fields of its own; the package-private constructor means
 * only this package creates it.
 */
package com.solnevel.ios13.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * класс холдера для RecyclerView
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    ItemViewHolder(View itemView) {
        super(itemView);
    }

}
