/*
 * Provides a Compose indication that draws nothing, and every interaction source receives the same
 * shared, stateless node.
 */
package com.lanlatra.sdk.ui

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatableNode

private object LanlaTraNoIndication : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode = LanlaTraNoIndicationNode

    /**
     * Identity-based equals and hashCode make this single instance equal only to itself.
     */
    override fun equals(other: Any?): Boolean = other === this

    override fun hashCode(): Int = System.identityHashCode(this)
}

/** A node that draws nothing over the content, whatever the interaction. */
private object LanlaTraNoIndicationNode : Modifier.Node()
