/*
 * Turns an API reply's "data" array into `Document` objects. `getFrom` reads each object's fields
 * by key and maps the type string through `DocumentType.from`. The fields are kept as they are
 * read, with the dates and times as plain integers.
 */
package com.zenmevel.epraise.model

import org.json.JSONException

class Document(
    val id: Int,
    val file_upload_id: Int,
    val name: String,
    val type: DocumentType,
    val last_upload: Int,
    val available_from: Int,
    val available_to: Int
) {

    companion object {

        fun getFrom(apiResponse: APIResponse): ArrayList<Document> {

            val documents = ArrayList<Document>()

            // A `JSONException` ends the loop but keeps what was already built. If the third entry
            // lacks "name", two documents are returned.
            try {
                val documentArray = apiResponse.json.getJSONArray("data")
                val length = documentArray.length()

                var index = 0
                while (index < length) {

                    val documentObject = documentArray.getJSONObject(index)

                    val id = documentObject.getInt("id")
                    val file_upload_id = documentObject.getInt("file_upload_id")
                    val name = documentObject.getString("name")
                    // Unrecognised type strings become `unknown` rather than failing.
                    val type = DocumentType.from(documentObject.getString("type"))
                    val last_upload = documentObject.getInt("last_upload")
                    val available_from = documentObject.getInt("available_from")
                    val available_to = documentObject.getInt("available_to")

                    documents.add(Document(id, file_upload_id, name, type, last_upload, available_from, available_to))

                    index += 1
                }

            } catch(e: JSONException) {
                e.printStackTrace()
            }

            return documents
        }
    }
}
