/*
 * Suspend function object that moves an item from its old y position to its new one by jumping to
 * a matching offset, then springing that offset back to zero.
 */
package com.example.studyplanner.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope

internal class ReorderPlacementAnimation(
    private val placementOffsetY: Animatable<Float, AnimationVector1D>,
    private val oldY: Float,
    private val currentY: Float
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Adds oldY - currentY to any offset still running. For an item moved from 200 to 100 with
        // offset 0, it snaps to 100, then springs to 0 with no bounce.
        placementOffsetY.snapTo(placementOffsetY.value + oldY - currentY)
        placementOffsetY.animateTo(
            targetValue = 0f,
            animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow)
        )
    }
}
