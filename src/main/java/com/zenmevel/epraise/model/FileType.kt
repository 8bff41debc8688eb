/*
 * Maps the type strings in file listings to `FileType`, with exact matching. Only the seven listed
 * strings are recognised, and anything else gives `unknown`, which `File` shows with the text
 * icon.
 */
package com.zenmevel.epraise.model

enum class FileType {
    image,
    word,
    ppt,
    excel,
    text,
    pdf,
    audio,
    unknown;

    companion object {

        fun from(string: String): FileType {
            return when(string) {
                "pdf" -> pdf
                "ppt" -> ppt
                "text" -> text
                "word" -> word
                "excel" -> excel
                "image" -> image
                "audio" -> audio
                else -> unknown
            }
        }

    }
}
