/*
 * Maps type strings from the server to `DocumentType`. Matching is exact, so any other spelling or
 * case gives `unknown`.
 */
package com.zenmevel.epraise.model

enum class DocumentType {
    report,
    ehcp,
    other,
    unknown;

    companion object {

        fun from(string: String) = when(string) {
            "report" -> report
            "ehcp" -> ehcp
            "other" -> other
            else -> unknown
        }
    }
}
