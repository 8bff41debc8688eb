/*
 * Maps update kinds sent by the server to `UpdateType`, with any unmatched string giving
 * `unknown`.
 */
package com.zenmevel.epraise.model

enum class UpdateType {
    insert, update, delete, unknown;

    companion object {

        fun from(string: String) = when(string) {
            "insert" -> insert
            "update" -> update
            "delete" -> delete
            else -> unknown
        }

    }
}
