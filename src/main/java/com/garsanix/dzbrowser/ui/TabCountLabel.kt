/*
 * Shows how many tabs the store holds as a small, bold, centered figure.
 */
package com.garsanix.dzbrowser.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garsanix.dzbrowser.data.BrowserStore

@Composable
fun TabCountLabel(store: BrowserStore) {
    // The fixed 22dp box keeps the label the same size for any count. The 2dp top padding moves
    // the 12sp digits down inside it.
    Text(
        text = store.tabs.size.toString(),
        modifier = Modifier
            .size(22.dp)
            .padding(top = 2.dp),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}
