// Stand-in for LitePal's entry object; the work is done in Db.
package org.litepal

object LitePal : Db()
