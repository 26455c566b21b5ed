/*
 * Draws the LocationCard for one index of a fixed location list and marks it when it equals the
 * shared selectedLocation state.
 */
package com.example.vpnear

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.vpnear.data.LocationItem

internal class ItemContent(
  private val items: List<LocationItem>,
  private val isConnected: Boolean,
  private val onConnect: (LocationItem, (Boolean) -> Unit) -> Unit,
  private val selectedLocation: MutableState<LocationItem?>
) {
  @Composable
  operator fun invoke(
    index: Int,
  ) {
    val item = items[index]
    val isSelected = selectedLocation.value == item
    LocationCard(
              item,
              isSelected,
              {
                  // Tapping the card that is already selected does nothing; a different card
                  // becomes selected, and onConnect runs with an ignored result only if
                  // isConnected was true when this object was built.
                  if (selectedLocation.value != item) {
                      selectedLocation.value = item
                      if (isConnected) {
                          onConnect(item) {
                              // Result ignored
                          }
                      }
                  }
              }
          )
  }
}
