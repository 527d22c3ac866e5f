/*
 * Orders RoomPlayer entries by seatIndex ascending, so sorting with it lists players by seat.
 */
package com.melvario.mulleonline.ui

import com.melvario.mulleonline.model.RoomPlayer

internal class SeatIndexComparator : Comparator<RoomPlayer> {
    override fun compare(first: RoomPlayer, second: RoomPlayer): Int = compareValues(first.seatIndex, second.seatIndex)
}
