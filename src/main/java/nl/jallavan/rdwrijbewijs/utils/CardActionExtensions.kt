/*
 * Maps each card action to the side its info view sits on. The when has no else, so adding a
 * CardAction constant fails to compile until it gets a position here.
 */
package nl.jallavan.rdwrijbewijs.utils

import nl.jallavan.rdwrijbewijs.models.CardAction
import nl.jallavan.rdwrijbewijs.models.InfoPosition

fun CardAction.getInfoViewPosition(): InfoPosition =
        when (this) {
            CardAction.KINEGRAM -> InfoPosition.LEFT
            CardAction.IMAGEPERF -> InfoPosition.LEFT
            CardAction.HOLOGRAM -> InfoPosition.LEFT
            CardAction.MLI -> InfoPosition.LEFT
            CardAction.OVI -> InfoPosition.RIGHT
            CardAction.RELIEF -> InfoPosition.LEFT
            CardAction.UV -> InfoPosition.LEFT
            CardAction.CLEAR_WINDOW -> InfoPosition.LEFT
        }
