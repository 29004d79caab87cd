package com.pelnolio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelnolio.data.TrainRepository
import com.pelnolio.model.TrainItem
import com.pelnolio.ui.components.TrainCard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TrainItemContent(
    private val items: List<TrainItem>,
    private val repository: TrainRepository,
    private val scope: CoroutineScope,
    private val detail: MutableState<TrainItem?>,
) {
    // Called from the list's item content. A class that implements a composable function type gets
    // no Function4 bridge from the Compose compiler, so this is a plain composable operator.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        TrainCard(
            train = item,
            onClick = remember(item, scope, repository) {
                {
                    // Shows the tapped item at once, before the fresh details arrive.
                    detail.value = item
                    scope.launch {
                        // If this throws, the coroutine fails and detail keeps the tapped item.
                        val refreshed = repository.getTrainDetails(item)
                        // Only apply the result if the same train is still selected
                        if (detail.value?.id == item.id) {
                            // A later tap on another train is never overwritten by this result.
                            detail.value = refreshed
                        }
                    }
                }
            },
            modifier = Modifier.padding(horizontal = 24.dp),
        )
    }
}
