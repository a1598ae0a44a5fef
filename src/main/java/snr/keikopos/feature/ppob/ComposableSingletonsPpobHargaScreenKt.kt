/*
 * Holds one shared composable lambda, created once inside an object, that draws the Material
 * search icon with no accessibility description.
 */
package snr.keikopos.feature.ppob

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPpobHargaScreenKt {
  internal val ikonCari: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Search, contentDescription = null)
  }
}
