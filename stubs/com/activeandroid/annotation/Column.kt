// Stand-in for ActiveAndroid's @Column (see com.activeandroid.ActiveAndroid).
package com.activeandroid.annotation

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Column(val name: String)
