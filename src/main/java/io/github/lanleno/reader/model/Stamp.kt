/*
 * Orders stamps by hlc first, then by deviceId string order, so equal clocks from different
 * devices still rank consistently.
 */
package io.github.lanleno.reader.model

/**
 * Last-writer-wins stamp: a hybrid-logical-clock value plus the writing device, so the merge has
 * a total order with a deterministic tie-break even when two HLCs coincide.
 */
data class Stamp(
    val hlc: Long,
    val deviceId: String,
) : Comparable<Stamp> {
    override fun compareTo(other: Stamp): Int =
        compareValuesBy(this, other, { it.hlc }, { it.deviceId })
}
