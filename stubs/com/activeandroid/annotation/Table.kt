// Stand-in for ActiveAndroid's @Table (see com.activeandroid.ActiveAndroid).
package com.activeandroid.annotation

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Table(val name: String)
