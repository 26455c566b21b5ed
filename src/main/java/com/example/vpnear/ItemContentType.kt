/*
 * Maps a list index to the content type that the given function assigns to that item.
 */
package com.example.vpnear

import com.example.vpnear.data.LocationItem

internal class ItemContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<LocationItem>
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
