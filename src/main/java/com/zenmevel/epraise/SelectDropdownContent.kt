/*
 * Renders dropdown entries from a mixed options list. A string directly before a list becomes a
 * heading, each list is flattened into clickable items, and any other entry becomes one item.
 * Every click stores the chosen text, collapses the menu through expanded, then reports the choice
 * to onSelectChange.
 */
package com.zenmevel.epraise

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.SelectMenuItems(
    options: List<Any>,
    onSelectChange: (String) -> Unit,
    selectedOptionText: MutableState<String>,
    expanded: MutableState<Boolean>,
) {
        // The last entry looks ahead to false, so it never counts as a heading.
        options.forEachIndexed { index, it ->
            val next = if (index + 1 < options.size) options[index + 1] else false
            // A string followed by a list is shown as a plain heading for that group
            if (it is String && next is ArrayList<*>) {
                Text(text = it)
            } else if (it is ArrayList<*>) {
                // Only ArrayList entries count as groups: for example, ["Fruit", ["Apple",
                // "Pear"]] gives heading Fruit, then items Apple and Pear.
                it.forEach { dropItem ->
                    DropdownMenuItem(text = { Text(text = dropItem as String) }, onClick = {
                        selectedOptionText.value = dropItem as String
                        expanded.value = false
                        onSelectChange(dropItem)
                    })
                }
            } else {
                DropdownMenuItem(text = { Text(text = it as String) }, onClick = {
                    selectedOptionText.value = it as String
                    expanded.value = false
                    onSelectChange(it)
                })
            }
        }
    }
