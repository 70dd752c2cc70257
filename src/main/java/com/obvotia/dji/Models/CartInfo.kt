/*
 * Holds one cart or order row; every field but the flag is text, so quantity and coordinates need
 * parsing before any arithmetic.
 */
package com.obvotia.dji.Models

class CartInfo {
    lateinit  var id:String
    lateinit  var type:String
    lateinit  var cat_id:String
    lateinit  var sub_cat_id:String
    lateinit  var pro_image:String
    lateinit  var pro_name:String
    lateinit  var quantity:String
    /**
     * The only field with a default; the lateinit fields throw if read before being set.
     */
    var isDetailVisible = false
    lateinit  var user_id:String
    lateinit  var order_id:String
    lateinit  var order_status:String
    lateinit  var order_add_time:String
    lateinit  var order_complete_time:String
    lateinit  var latitude:String
    lateinit  var longitude:String


}
