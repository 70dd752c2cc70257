/*
 * Holds one uploaded image or video entry as text fields that throw if read unset.
 */
package com.obvotia.dji.Models

class ImageModel {
    lateinit var id:String
    lateinit var cat_id:String
    lateinit var image:String
    lateinit var video:String
    lateinit var time:String
    lateinit var row_id:String
    lateinit var order_id:String
}
