/*
 * Lazily creates one shared Volley request queue and an image loader that caches bitmaps in memory
 * by URL. Both are built in init from VolleyApplication.appContext, so the first getInstance call
 * must come after the application's onCreate.
 */
package com.obvotia.dji.Volley

import android.graphics.Bitmap
import android.util.LruCache

import com.android.volley.RequestQueue
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.Volley

class VolleySingleton private constructor() {
    val requestQueue: RequestQueue
    val imageLoader: ImageLoader

    init {
        requestQueue = Volley.newRequestQueue(VolleyApplication.appContext)

        imageLoader = ImageLoader(requestQueue,
                object : ImageLoader.ImageCache {
                    // Cache size: one eighth of the maximum heap, in kilobytes; each bitmap counts
                    // its own size in kilobytes.
                    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024).toInt() / 8) {
                        // Sizes use integer division, so a 1,048,576-byte bitmap counts as 1024
                        // and a bitmap under 1024 bytes counts as 0. With a 262,144 KB maximum
                        // heap, the cache holds 32,768 KB.
                        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
                    }

                    // A null result is a cache miss, and the loader then fetches the image through
                    // requestQueue.
                    override fun getBitmap(url: String): Bitmap? {
                        return cache.get(url)
                    }

                    override fun putBitmap(url: String, bitmap: Bitmap) {
                        cache.put(url, bitmap)
                    }
                })
    }

    companion object {

        private var sInstance: VolleySingleton? = null

        fun getInstance(): VolleySingleton {
                // The instance is created on the first call, and later calls return that same
                // object.
                if (sInstance == null) {
                    sInstance = VolleySingleton()
                }
                return sInstance!!
            }
    }

}
