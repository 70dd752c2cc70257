/*
 * Holds the server endpoint addresses as read-only string properties of a plain class. Because
 * they are instance members rather than constants in a companion object, a caller must construct
 * Apis to read one, as in Apis().CHECK_USER. Every address shares one host and directory, so
 * moving to another server means editing each line.
 */
package com.obvotia.dji.Models

class Apis {

    /**
     * User account endpoints for registration, lookup, saving and reading details, and the profile
     * picture upload; each names a server script ending in .php.
     */
    val REGISTER                = "https://shop-backend.example/dji/production/register_user.php"
    val CHECK_USER              = "https://shop-backend.example/dji/production/check_user.php"
    val SAVE_DETAILS            = "https://shop-backend.example/dji/production/save_details.php"
    val GET_DETAILS             = "https://shop-backend.example/dji/production/get_user_detail.php"
    val UPLOAD_PROF_PIC         = "https://shop-backend.example/dji/production/upload_profile_pic.php"

    /**
     * Unlike the others this ends in a slash rather than a script name, so it acts as a folder
     * prefix that an image file name is appended to.
     */
    val IMAGE_BASE_URL          = "https://shop-backend.example/dji/production/images/"
    val GET_CAT_LIST            = "https://shop-backend.example/dji/production/get_category_list.php"
    val GET_SUB_CAT_LIST        = "https://shop-backend.example/dji/production/get_sub_category_list.php"
    val SEARCH_PRODUCT          = "https://shop-backend.example/dji/production/get_search_list.php"
    val BUY_PRODUCT             = "https://shop-backend.example/dji/production/add_to_cart_update1.php"

    /**
     * Cart endpoints to read the contents, change a quantity and remove one product.
     */
    val GET_CART_DETAIL         ="https://shop-backend.example/dji/production/get_cart_details.php"
    val UPDATE_QTY              ="https://shop-backend.example/dji/production/update_qty.php"
    val DELETE_PRODUCT_CART     ="https://shop-backend.example/dji/production/delete_cart_product.php"

    /**
     * Repair endpoints, with matching get and delete pairs for uploaded images and videos.
     */
    val ADD_REPAIR_IMAGES       ="https://shop-backend.example/dji/production/add_repair_product_image.php"
    val ADD_OTHER_ITEM          ="https://shop-backend.example/dji/production/add_other_item_repair.php"
    val ADD_REPAIR_VIDEO        ="https://shop-backend.example/dji/production/add_repair_product_video.php"
    val GET_UPLOADED_IMAGE      ="https://shop-backend.example/dji/production/get_uploaded_image.php"
    val GET_UPLOADED_VIDEO      ="https://shop-backend.example/dji/production/get_uploaded_video.php"
    val DELETE_UPLOADED_IMAGE   ="https://shop-backend.example/dji/production/delete_image.php"
    val DELETE_UPLOADED_VIDEO   ="https://shop-backend.example/dji/production/delete_video.php"
    val GET_OTHER_ITEM          ="https://shop-backend.example/dji/production/get_other_item.php"
    val UPDATE_CART             = "https://shop-backend.example/dji/production/update_cart.php"
    val SUBMIT_ORDER            ="https://shop-backend.example/dji/production/submit_order_user.php"

    val GET_ORDER_HISTORY       ="https://shop-backend.example/dji/production/get_order_history_user.php"
    val GET_CART_COUNT          ="https://shop-backend.example/dji/production/get_cart_count_user.php"

}
