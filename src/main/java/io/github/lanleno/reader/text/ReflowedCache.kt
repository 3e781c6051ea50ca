/*
 * Same bounded, access-ordered eviction, applied to reflowed block lists.
 */
package io.github.lanleno.reader.text

internal class ReflowedCache : LinkedHashMap<Int, List<Block>>(32, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, List<Block>>?) = size > 24
}
