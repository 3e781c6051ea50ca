/*
 * Keeps at most 24 raw pages, evicting the least recently accessed.
 */
package io.github.lanleno.reader.text

internal class RawPageCache : LinkedHashMap<Int, TextDocument.RawPage>(32, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, TextDocument.RawPage>?) = size > 24
}
