/*
 * Renders the small refresh button beside a row's barcode field; a click runs FreshBarcodeAction,
 * which writes a new barcode into that row using the full row list.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Small icon button that fills the row with a fresh barcode. It is kept out
 * of the focus order via `skipFocus`.
 */
@Composable
internal fun BarcodeIconButton(
	row: BulkRow,
	rows: SnapshotStateList<BulkRow>
) {
	// remember keyed on row reuses one handler object across recompositions and builds a new one
	// only when a different row is passed.
	IconButton(
		onClick = remember(row) { FreshBarcodeAction(row, rows) },
		modifier = Modifier
			.size(28.dp)
			.then(Modifier.skipFocus())
	) {
		Icon(
			Icons.Default.Refresh,
			contentDescription = "New barcode",
			modifier = Modifier.size(15.dp),
			tint = DesignTokens.TextSecondary
		)
	}
}
