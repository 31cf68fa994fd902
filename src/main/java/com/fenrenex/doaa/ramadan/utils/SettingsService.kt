/*
 * Loads the first stored Settings record and saves changes to it using ActiveAndroid's Select
 * query and save().
 */
package com.fenrenex.doaa.ramadan.utils

import com.activeandroid.query.Select
import com.fenrenex.doaa.ramadan.model.Settings

class SettingsService {

    fun load(): Settings = Select().from(Settings::class.java).executeSingle()

    fun update(settings: Settings) {
        settings.save()
    }

}
