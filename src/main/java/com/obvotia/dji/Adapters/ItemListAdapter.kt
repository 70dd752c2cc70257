/*
 * Shows a list of RepairItemModel as rows inflated from child_item, each showing the item name
 * with its delete control hidden, so the rows are display-only. The adapter reads list directly.
 * Replacing or changing it needs a notify call before the RecyclerView shows the change.
 */
package com.obvotia.dji.Adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obvotia.dji.Models.RepairItemModel
import com.obvotia.dji.R
import java.util.ArrayList
import kotlinx.android.synthetic.main.child_item.view.*

class ItemListAdapter(val context: Context, var list: ArrayList<RepairItemModel>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.child_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This cast always succeeds because onCreateViewHolder only returns ItemViewHolder.
        val itemViewHolder = holder as ItemViewHolder
        itemViewHolder.itemView.name.text = list[position].item_name
        // Delete is hidden on every bind, so recycled rows never show it.
        itemViewHolder.itemView.delete.visibility = View.GONE
    }

    // Has no fields; binding reaches child views through itemView's synthetic accessors.
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }
}
