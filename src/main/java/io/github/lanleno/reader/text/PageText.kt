/*
 * Holds one page's blocks and its recognition flag, and serialises them as a JSON string using the
 * block encoding from toJson and blockFromJson.
 */
package io.github.lanleno.reader.text

import org.json.JSONArray
import org.json.JSONObject

/**
 * The text for one page: its [blocks] and whether it was [recognized].
 */
data class PageText(
    val blocks: List<Block>,
    val recognized: Boolean = false,
) {
    val isEmpty get() = blocks.isEmpty()

    fun toJson(): String {
        val o = JSONObject()
        o.put("recognized", recognized)
        o.put("blocks", JSONArray(blocks.map { it.toJson() }))
        return o.toString()
    }

    companion object {
        /**
         * An absent recognized field reads as false, matching the constructor default; a missing
         * blocks array throws.
         */
        fun fromJson(s: String): PageText {
            val o = JSONObject(s)
            val arr = o.getJSONArray("blocks")
            return PageText(
                blocks = List(arr.length()) { blockFromJson(arr.getJSONObject(it)) },
                recognized = o.optBoolean("recognized", false),
            )
        }
    }
}
