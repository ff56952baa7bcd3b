/*
 * Lets callers reach java.util.Optional through this package's name.
 */
package xyz.evtabex.utils.optional

typealias Optional<T> = java.util.Optional<T>
