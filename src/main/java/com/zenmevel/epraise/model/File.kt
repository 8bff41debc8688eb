/*
 * Turns an API reply's "data" array into `File` objects and picks an icon drawable for each file's
 * type. Type strings are mapped by `FileType.from`, and `getFileTypeImage` turns the enum into a
 * drawable, so the two together decide which icon a server type shows.
 */
package com.zenmevel.epraise.model

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.zenmevel.epraise.R
import org.json.JSONException

class File(
    val id: Int,
    val name: String,
    val type: FileType,
    val size: Double,
    val added: Int
) {

    /**
     * `ppt` uses the powerpoint icon, and `unknown` falls back to the text icon. The `!!` throws
     * if the drawable cannot be loaded.
     */
    fun getFileTypeImage(context: Context): Drawable = when(type) {
        FileType.image -> ContextCompat.getDrawable(context, R.drawable.file_type_image)!!
        FileType.word -> ContextCompat.getDrawable(context, R.drawable.file_type_word)!!
        FileType.excel -> ContextCompat.getDrawable(context, R.drawable.file_type_excel)!!
        FileType.ppt -> ContextCompat.getDrawable(context, R.drawable.file_type_powerpoint)!!
        FileType.pdf -> ContextCompat.getDrawable(context, R.drawable.file_type_pdf)!!
        FileType.audio -> ContextCompat.getDrawable(context, R.drawable.file_type_audio)!!
        FileType.text-> ContextCompat.getDrawable(context, R.drawable.file_type_text)!!
        else -> ContextCompat.getDrawable(context, R.drawable.file_type_text)!!
    }

    companion object {

        fun getFrom(apiResponse: APIResponse): ArrayList<File> {

            val files = ArrayList<File>()

            // A `JSONException` keeps the files parsed so far and drops the rest. If the second
            // entry has a non-numeric "size", one file is returned.
            try {
                val filesArray = apiResponse.json.getJSONArray("data")
                val length = filesArray.length()

                var index = 0
                while (index < length) {

                    val filesObject = filesArray.getJSONObject(index)

                    val id = filesObject.getInt("id")
                    val name = filesObject.getString("name")
                    val type = FileType.from(filesObject.getString("type"))
                    // Size is read as a double, so both integer and fractional values are
                    // accepted.
                    val size = filesObject.getDouble("size")
                    val added = filesObject.getInt("added")

                    files.add(File(id, name, type, size, added))

                    index += 1
                }

            } catch(e: JSONException) {
                e.printStackTrace()
            }

            return files
        }
    }
}
