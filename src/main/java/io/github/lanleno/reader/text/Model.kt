/*
 * Converts blocks to and from compact JSON objects with short keys, and merges adjacent spans that
 * share the same styling.
 */
package io.github.lanleno.reader.text

import org.json.JSONArray
import org.json.JSONObject

internal fun Block.toJson(): JSONObject =
    JSONObject()
        .put("k", kind.name)
        .put("i", indented)
        .put("c", continuation)
        .put("img", image ?: JSONObject.NULL)
        .put(
            "s",
            JSONArray(spans.map { JSONObject().put("t", it.text).put("b", it.bold).put("it", it.italic) }),
        )

/**
 * Inverse of toJson: missing bold, italic, indent or continuation flags read as false, and a JSON
 * null image becomes null; an unknown kind name makes valueOf throw.
 */
internal fun blockFromJson(o: JSONObject): Block {
    val arr = o.getJSONArray("s")
    val kind = Block.Kind.valueOf(o.getString("k"))
    val spans = List(arr.length()) { i ->
        val s = arr.getJSONObject(i)
        Span(s.getString("t"), s.optBoolean("b"), s.optBoolean("it"))
    }
    return Block(
        kind,
        spans,
        o.optBoolean("i"),
        o.optBoolean("c"),
        if (o.isNull("img")) null else o.getString("img"),
    )
}

/** Drops empty spans and joins neighbouring spans that share the same styling. */
fun List<Span>.compact(): List<Span> {
    val out = ArrayList<Span>(size)
    for (span in this) {
        // Empty spans are skipped before the comparison, so [a plain, empty bold, b plain, c bold]
        // compacts to [ab plain, c bold].
        if (span.text.isEmpty()) continue
        val last = out.lastOrNull()
        if (last != null && last.bold == span.bold && last.italic == span.italic) {
            out[out.size - 1] = last.copy(text = last.text + span.text)
        } else {
            out.add(span)
        }
    }
    return out
}
