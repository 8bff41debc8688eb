/*
 * Holds the form title and the option lists parsed from the settings reply.
 */
package com.zenmevel.epraise

data class Settings(
    var title: String,
    var types: ArrayList<Any>? = null,
    var times: ArrayList<Any>? = null,
    var enableAnonymous: String? = null,
    var locations: ArrayList<Any>? = null
) {

}
