/*
 * Holds shared UI building blocks: spacing, rupiah formatting, buttons, a text field, an error
 * banner, a card and a bottom sheet. Both button kinds go through DenganTooltip. It puts the
 * caller's modifier on a wrapping Box, gives the button only hover listeners, and shows a small
 * popup below the button while the pointer is over it. CommonResponsiveSheet limits its width
 * based on the current window width.
 */
package snr.keikopos.global

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object CommonUiDimens {
    val spacingXs = 4.dp
    val spacingSm = 8.dp
    val spacingMd = 16.dp
}

object AppState {
    /** Program desktop selalu punya keyboard fisik. */
    fun isHardwareKeyboardAvailable(): Boolean = true
}

/** Rupiah tanpa desimal, mis. Rp150.000. */
fun formatCurrency(nilai: Double): String =
    DecimalFormat("Rp#,##0", DecimalFormatSymbols(Locale.forLanguageTag("id-ID"))).format(nilai)

/** Tombol dengan tooltip saat kursor di atasnya; [modifier] berlaku pada tombolnya. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun DenganTooltip(tooltip: String?, modifier: Modifier, tombol: @Composable (Modifier) -> Unit) {
    // True between the pointer's Enter and Exit events on the button.
    var di by remember { mutableStateOf(false) }
    // propagateMinConstraints passes the Box's minimum size on to the button, so a caller's
    // fillMaxWidth stretches the button itself and not just the wrapper.
    Box(modifier, propagateMinConstraints = true) {
        // The caller's modifier is already on the Box, so the button gets only the hover listeners
        // and that modifier is never applied twice.
        tombol(
            Modifier.onPointerEvent(PointerEventType.Enter) { di = true }
                .onPointerEvent(PointerEventType.Exit) { di = false }
        )
        // A null tooltip never opens a popup, so the button then behaves as a plain one.
        if (di && tooltip != null) {
            Popup(popupPositionProvider = object : PopupPositionProvider {
                // The popup's left edge lines up with the button's left edge, 4 pixels below the
                // button's bottom edge; window size and popup size are not used.
                override fun calculatePosition(
                    anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize,
                ) = IntOffset(anchorBounds.left, anchorBounds.bottom + 4)
            }) {
                Surface(color = MaterialTheme.colorScheme.inverseSurface, shape = MaterialTheme.shapes.small) {
                    Text(tooltip, Modifier.padding(6.dp), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun IsiTombol(label: String, isLoading: Boolean) {
    // The 18 dp spinner replaces the label, so a loading button shows no text.
    if (isLoading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text(label)
}

@Composable
fun CustomButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    tooltip: String? = null,
) = DenganTooltip(tooltip, modifier) {
    // Loading also disables the button, so a second click cannot start the same action while one
    // is running.
    Button(onClick = onClick, modifier = it, enabled = enabled && !isLoading) { IsiTombol(label, isLoading) }
}

@Composable
fun CustomOutlinedButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tooltip: String? = null,
) = DenganTooltip(tooltip, modifier) {
    OutlinedButton(onClick = onClick, modifier = it, enabled = enabled) { Text(label) }
}

@Composable
fun CustomInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    focusRequester: FocusRequester? = null,
    placeholder: String? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = if (focusRequester != null) modifier.focusRequester(focusRequester) else modifier,
        enabled = enabled,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
    )
}

@Composable
fun CommonErrorBanner(text: String, modifier: Modifier = Modifier) {
    Surface(modifier, color = MaterialTheme.colorScheme.errorContainer, shape = MaterialTheme.shapes.small) {
        Text(text, Modifier.padding(CommonUiDimens.spacingSm), color = MaterialTheme.colorScheme.onErrorContainer)
    }
}

@Composable
fun CommonSurfaceCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Card(modifier) { content() }
}

/** Bottom sheet modal; pada jendela lebar lebarnya dibatasi [widthFraction] dari lebar jendela. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommonResponsiveSheet(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    sheetState: SheetState,
    widthFraction: Float,
    content: @Composable () -> Unit,
) {
    // Returning before ModalBottomSheet removes the sheet from composition; sheetState belongs to
    // the caller and is unaffected.
    if (!visible) return
    // The window width in pixels, converted to dp with the current density.
    val lebar = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.width.toDp() }
    // Above 840 dp the sheet is limited to the fraction, so a 1200 dp window with widthFraction
    // 0.6 gives 720 dp. At 840 dp or less the sheet may use the full width.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        sheetMaxWidth = if (lebar > 840.dp) lebar * widthFraction else lebar,
    ) {
        Column(Modifier.fillMaxWidth()) { content() }
    }
}
