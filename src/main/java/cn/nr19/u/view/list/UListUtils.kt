/*
 * Declares an empty class with no members.
 */
package cn.nr19.u.view.list

class UListUtils {
}
