/*
 * Lists the category titles from TrackService. Tapping a row opens TrackListActivity for that
 * category, and the menu's about item shows AboutFragment under the tag "about".
 */
package com.fenrenex.doaa.ramadan.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import com.fenrenex.doaa.ramadan.R
import com.fenrenex.doaa.ramadan.fragment.AboutFragment

class CategoryListActivity : CommonActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_list)

        val categories = trackService.getCategories()
        val listView = findViewById<ListView>(R.id.category_list_view)
        // Rows hold only titles, and the click handler maps the position back into this same
        // categories list, so the two must keep one order.
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, categories.map { it.title })
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                val data = Bundle()
                // The extra carries the category's id, not the row: row 1, for instance, sends id
                // 2.
                data.putLong("categoryId", categories[position].id!!)
                startActivity(TrackListActivity::class.java, data)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_category, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_about) {
            AboutFragment().show(supportFragmentManager, "about")
        }
        return super.onOptionsItemSelected(item)
    }
}
