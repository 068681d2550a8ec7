/*
 * Keeps a mutable list of DataBuilderHelper items behind an abstract RecyclerView adapter. Each
 * mutating method changes the list first and then sends the matching notify call. Subclasses
 * create and bind the view holders.
 */
package com.zalveza.kommas.adapter

import android.support.v7.widget.RecyclerView
import com.zalveza.kommas.helper.DataBuilderHelper
import java.util.Collections

/**
 * The list passed in is the backing store itself. Edits made to it from outside send no notify
 * call.
 */
abstract class DataAdapter<VH : RecyclerView.ViewHolder> (obj: MutableList<DataBuilderHelper>) : RecyclerView.Adapter<VH>() {
    private var mObjects = obj

    fun add(obj: DataBuilderHelper) {
        mObjects.add(obj)
        // The new item is last, so its index is the count minus one. For example, adding to 3
        // items notifies index 3.
        notifyItemInserted(itemCount - 1)
    }

    /**
     * Puts value under key for the item at position and otherValue for every other item.
     */
    fun change(position: Int, key: String, value: Any, otherValue: Any) {
        // i tracks each item's index. A position outside the list gives every item otherValue.
        var i = 0
        for (obj in mObjects) {
            if (i == position)
                obj.data.put(key, value)
            else
                obj.data.put(key, otherValue)
            i += 1
        }
        notifyItemChanged(position)
    }

    fun addAll(objs: List<DataBuilderHelper>) {
        mObjects.addAll(objs)
        notifyDataSetChanged()
    }

    fun clear() {
        // The count is read before clearing, because itemCount becomes zero afterward.
        val count = itemCount
        mObjects.clear()
        notifyItemRangeRemoved(0, count)
    }

    override fun getItemCount(): Int {
        return mObjects.size
    }

    fun getItem(position: Int): DataBuilderHelper {
        return mObjects[position]
    }

    /**
     * Ids equal positions, so an item's id shifts when earlier items are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun getPosition(obj: DataBuilderHelper): Int {
        return mObjects.indexOf(obj)
    }

    fun insert(obj: DataBuilderHelper, index: Int) {
        mObjects.add(index, obj)
        notifyItemInserted(index)
    }

    fun removeAt(position: Int) {
        mObjects.removeAt(position)
        notifyItemRemoved(position)
    }

    fun remove(obj: DataBuilderHelper) {
        // The position is looked up before removal, since indexOf cannot find the item afterward.
        val position = getPosition(obj)
        mObjects.remove(obj)
        notifyItemRemoved(position)
    }

    fun sort(comparator: Comparator<in DataBuilderHelper>) {
        Collections.sort(mObjects, comparator)
        // Every row is marked changed, because any item may have moved.
        notifyItemRangeChanged(0, itemCount)
    }

}
