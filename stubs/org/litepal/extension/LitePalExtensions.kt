// Stand-in for LitePal's Kotlin extensions: reified forms of find, findAll and findFirst.
package org.litepal.extension

import org.litepal.FluentQuery
import org.litepal.LitePal

inline fun <reified T> LitePal.findAll(): List<T> = findAll(T::class.java)

inline fun <reified T> LitePal.find(id: Long): T? = find(T::class.java, id)

inline fun <reified T> FluentQuery.findFirst(): T? = findFirst(T::class.java)
