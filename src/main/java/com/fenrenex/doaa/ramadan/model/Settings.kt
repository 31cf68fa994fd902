/*
 * Persists player and rating preferences as one ActiveAndroid row in the "settings" table, with
 * one column per field.
 */
package com.fenrenex.doaa.ramadan.model

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

@Table(name = "settings")
class Settings : Model() {

    @Column(name = "playingRepeatMode")
    var playingRepeatMode: Int = 0

    @Column(name = "playingShuffle")
    var isPlayingShuffle: Boolean = false

    @Column(name = "appFirstRunTime")
    var appFirstRunTime: Long = 0

    @Column(name = "ratingLastShown")
    var ratingLastShown: Long = 0

    @Column(name = "ratingDisabled")
    var isRatingDisabled: Boolean = false

    /**
     * Each mode carries a fixed number from 0 to 2. The default 0 of playingRepeatMode equals
     * REPEAT_NONE's value.
     */
    enum class RepeatMode(val value: Int) {
        REPEAT_NONE(0),
        REPEAT_ONE(1),
        REPEAT_ALL(2)
    }
}
