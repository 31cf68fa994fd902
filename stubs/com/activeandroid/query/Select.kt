// Stand-in for ActiveAndroid's query builder (see com.activeandroid.ActiveAndroid):
// Select().from(Type).where(clause, args).execute() / executeSingle(), with bound arguments.
package com.activeandroid.query

import com.activeandroid.ActiveAndroid
import com.activeandroid.Model

class Select {
    fun <T : Model> from(type: Class<T>): From<T> = From(type)
}

class From<T : Model>(private val type: Class<T>) {

    private var where: String? = null
    private var arguments: Array<String>? = null

    fun where(clause: String, vararg args: Any?): From<T> {
        where = clause
        arguments = args.map { it.toString() }.toTypedArray()
        return this
    }

    fun execute(): List<T> = query(null)

    /**
     * In this stub an empty result throws NoSuchElementException, unlike ActiveAndroid, where
     * executeSingle returns null.
     */
    fun executeSingle(): T = query("1").first()

    private fun query(limit: String?): List<T> {
        val models = ArrayList<T>()
        ActiveAndroid.database.query(Model.tableName(type), null, where, arguments, null, null, "id", limit).use { cursor ->
            while (cursor.moveToNext()) {
                models.add(Model.load(type, cursor))
            }
        }
        return models
    }
}
