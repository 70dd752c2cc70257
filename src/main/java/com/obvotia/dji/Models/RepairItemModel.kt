/*
 * Holds one repair item's fields as strings, and the class is serializable as a whole.
 */
package com.obvotia.dji.Models

import android.util.Log

import java.io.Serializable

class RepairItemModel : Serializable {

    lateinit var item_name: String
    lateinit var time: String
    lateinit var cat_id: String
    lateinit var user_id: String
    lateinit var update_time: String


    override fun toString(): String {
        // Because item_name is lateinit, calling toString before it is assigned throws.
        Log.d("Model", item_name)
        return super.toString()
    }
}
