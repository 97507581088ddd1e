/*
 * Renders a one-row banner inside a lazy list: an info icon beside a message, on a translucent
 * rounded background tinted with the same colour as the icon. The text size is 16sp on TV layouts
 * and 14sp elsewhere.
 */
package app.valtalin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Warning banner shown above the home shelves.
internal class HomeMessageItem(
    private val gutter: Int,
    private val msg: String,
    private val tv: Boolean,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The modifier order matters. The outer padding sets the gap from the screen edges. The
        // clip and background then cover only the remaining width, and the inner padding insets
        // the icon and text inside that tinted area.
        Row(
            modifier = Modifier
                .padding(horizontal = gutter.dp, vertical = 12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(C.warn.copy(alpha = 0.14f))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description makes accessibility services skip the icon and read only
            // the message.
            Icon(Icons.Filled.Info, contentDescription = null, tint = C.warn)
            Text(msg, color = C.ink, fontSize = if (tv) 16.sp else 14.sp)
        }
    }
}
