/*
 * Content-type function that returns null for any argument it gets.
 */
package pe.seldenex.coder.ui

internal val ChatItemTypeDefault = { _: Any? -> null }
