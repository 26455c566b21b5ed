/*
 * Turns a list index into a key by applying the key function to that item.
 */
package com.example.vpnear

import com.example.vpnear.data.LocationItem

internal class ItemKey(
  private val key: Function1<Any?, Any>,
  private val items: List<LocationItem>
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items[index])
}
