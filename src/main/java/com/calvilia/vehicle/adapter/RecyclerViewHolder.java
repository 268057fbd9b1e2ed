/*
 * Wraps a RecyclerView row and exposes its root view to binding code through the public view
 * field.
 */
package com.calvilia.vehicle.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewHolder extends RecyclerView.ViewHolder {

    public View view;

    public RecyclerViewHolder(View itemView) {
        super(itemView);
        this.view = itemView;
    }
}
