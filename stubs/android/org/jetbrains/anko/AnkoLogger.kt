// Stand-in for Anko's logger (not served here): only the AnkoLogger interface and the factory
// that names a logger after a class.
package org.jetbrains.anko

interface AnkoLogger {
    val loggerTag: String
}

/** A logger whose tag is the class's simple name, cut to the 23 characters Android allows. */
fun AnkoLogger(clazz: Class<*>): AnkoLogger {
    val tag = clazz.simpleName.take(23)
    return object : AnkoLogger {
        override val loggerTag: String = tag
    }
}
