// Stand-in for ActiveAndroid's Model (see com.activeandroid.ActiveAndroid): a row of the table
// named by @Table, its @Column fields read and written by reflection.
package com.activeandroid

import android.content.ContentValues
import android.database.Cursor
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import java.lang.reflect.Field

abstract class Model {

    var id: Long? = null
        private set

    /**
     * Returns nothing in this stub, while ActiveAndroid's save returns the row id.
     */
    fun save() {
        val values = ContentValues()
        for ((column, field) in columns(javaClass)) {
            when (val value = field.get(this)) {
                null -> values.putNull(column)
                is Boolean -> values.put(column, value)
                is Number -> values.put(column, value.toLong())
                else -> values.put(column, value.toString())
            }
        }
        val table = tableName(javaClass)
        if (id == null) {
            id = ActiveAndroid.database.insertOrThrow(table, null, values)
            ActiveAndroid.cache["$table@$id"] = this
        } else {
            ActiveAndroid.database.update(table, values, "id = ?", arrayOf(id.toString()))
        }
    }

    internal companion object {

        fun tableName(type: Class<*>): String = type.getAnnotation(Table::class.java)!!.name

        fun columns(type: Class<*>): Map<String, Field> {
            val columns = HashMap<String, Field>()
            var current: Class<*> = type
            while (current != Model::class.java) {
                for (field in current.declaredFields) {
                    val column = field.getAnnotation(Column::class.java) ?: continue
                    field.isAccessible = true
                    columns[column.name] = field
                }
                current = current.superclass
            }
            return columns
        }

        /** Returns the cached object of the cursor's row, or builds and caches it. */
        fun <T : Model> load(type: Class<T>, cursor: Cursor): T {
            val id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
            val key = tableName(type) + "@" + id
            ActiveAndroid.cache[key]?.let { return type.cast(it)!! }
            val model = type.getDeclaredConstructor().newInstance()
            model.id = id
            for ((column, field) in columns(type)) {
                val index = cursor.getColumnIndex(column)
                if (index < 0 || cursor.isNull(index)) continue
                // Only boolean, int and long fields are typed here, and every other field is read
                // as a string, unlike ActiveAndroid, which also reads floats, doubles, enums and
                // related models.
                field.set(model, when (field.type) {
                    java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> cursor.getInt(index) != 0
                    java.lang.Integer.TYPE, java.lang.Integer::class.java -> cursor.getInt(index)
                    java.lang.Long.TYPE, java.lang.Long::class.java -> cursor.getLong(index)
                    else -> cursor.getString(index)
                })
            }
            ActiveAndroid.cache[key] = model
            return model
        }
    }
}
