/*
 * A row of the categories table, holding a title; its id comes from Model.
 */
package com.fenrenex.doaa.ramadan.model

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

@Table(name = "categories")
class Category : Model() {

    @Column(name = "title")
    var title: String? = null
}
