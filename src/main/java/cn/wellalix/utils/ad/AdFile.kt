/*
 * Holds one ad rule file's rules in four lists, split by each rule's w value, and loads them on
 * construction either from serialized caches under tmPath or by parsing the text rule file.
 * Subscription files (ID > 0) take their cache folder and text file name from an AdSubscribeSql
 * record. That record's size is set to -1 while a reimport runs and to the rule count afterwards.
 * A read/write lock guards list changes, and put2 stages new rule text in putTm, which saveTxtFile
 * later appends to the text file.
 */
package cn.wellalix.utils.ad

import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.AdSubscribeSql
import cn.nr19.u.UFile
import org.litepal.LitePal
import java.io.Serializable
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * 广告规则文件，按类型存放广告规则
 */
class AdFile(
        val ID: Int//广告文件ID
) {

    /**
     * The lock is reentrant, so put2 calling put(AdReg), and init or import calling importFile
     * which calls put, can take the write lock again on the same thread without blocking.
     */
    private val readWriteLock = ReentrantReadWriteLock()
    private val readLock: Lock = readWriteLock.readLock()
    private val writeLock: Lock = readWriteLock.writeLock()

    var r: MutableList<AdReg> = mutableListOf() //w 为其它值的规则
    var wr: MutableList<AdReg> = mutableListOf() //w == 1 的规则

    var e: MutableList<AdReg> = mutableListOf() //w == 2 的规则
    var we: MutableList<AdReg> = mutableListOf() //w == 3 的规则

    var tmPath = ""
    var stop = false //此广告文件是否暂停使用

    /**
     * 读取广告文件
     */
    init {
        try {
            writeLock.lock()
            // ID 0 is the custom file; a negative ID loads nothing and leaves every list empty.
            if (ID == 0) { //如果是自定义广告文件
                tmPath = AppInfo.adRulePath + "custom/"
                if (!read()) {
                    importFile(AppInfo.adRulePath + "custom.txt")
                }
            } else if (ID > 0) LitePal.find(AdSubscribeSql::class.java, ID.toLong())?.let { sql -> //如果是指定的订阅广告（记录已删除则不读取）
                stop = sql.stop
                tmPath = AppInfo.adRulePath + "${sql.sign}/"
                // A nonpositive size forces a rebuild. Because -1 is saved before parsing and the
                // real count only after, an import that stops midway leaves -1, and the next
                // construction reimports.
                if (sql.size <= 0 || !read()) { //大小不大于0或读取缓存失败，需要重新生成
                    sql.size = -1
                    sql.save()
                    importFile(AppInfo.adRulePath + sql.name)
                    sql.size = size()
                    sql.save()
                }
            }

        } finally {
            writeLock.unlock()
        }
    }

    var putTm = "" //暂存新 put 进来的规则文本，写入规则文件后清空

    fun size(): Int {
        return r.size + wr.size + e.size + we.size
    }

    /**
     * 从缓存目录读取已序列化的规则
     */
    private fun read(): Boolean {
        return try {
            // A missing cache folder returns false so the caller reparses the text file. A single
            // missing or unreadable .tm file does not fail here; it becomes an empty list through
            // readSerializableObj.
            if (!UFile.has(tmPath))
                return false
            r = readSerializableObj("${tmPath}r.tm")
            wr = readSerializableObj("${tmPath}wr.tm")
            e = readSerializableObj("${tmPath}e.tm")
            we = readSerializableObj("${tmPath}we.tm")
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun readSerializableObj(filePath: String): MutableList<AdReg> {
        return try {
            UFile.readSerializableObj(filePath) as MutableList<AdReg>

        } catch (e: Exception) {
            mutableListOf()
        }
    }

    /**
     * 在后台线程将暂存的新规则追加到规则文本文件，并保存缓存
     */
    fun saveTxtFile() {
        App.thread2 {
            try {
                writeLock.lock()
                val path: String = if (ID == 0) {
                    AppInfo.adRulePath + "custom.txt"
                } else {
                    // If the subscription record is gone, the thread returns before writing, and
                    // putTm keeps its staged text.
                    val file = LitePal.find(AdSubscribeSql::class.java, ID.toLong()) ?: return@thread2
                    file.size = size()
                    file.save()
                    AppInfo.adRulePath + file.name
                }

                // A missing text file counts as empty, so the staged rules become its whole
                // content.
                val old = UFile.getFile2String(path) ?: ""
                UFile.writeStringFile(path, old + putTm)
                save()
                // putTm is cleared only after both the text append and the cache save have run,
                // inside the write lock.
                putTm = ""
            } finally {
                writeLock.unlock()
            }
        }
    }

    /**
     * 将规则列表序列化保存到缓存目录
     */
    fun save(): Boolean {
        return try {
            UFile.newDir(tmPath)
            UFile.saveSerializableObj("${tmPath}r.tm", r as Serializable)
            UFile.saveSerializableObj("${tmPath}wr.tm", wr as Serializable)
            UFile.saveSerializableObj("${tmPath}e.tm", e as Serializable)
            UFile.saveSerializableObj("${tmPath}we.tm", we as Serializable)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 重新导入整个广告规则文件
     */
    fun import() {
        try {
            writeLock.lock()
            if (ID == 0) {
                importFile(AppInfo.adRulePath + "custom.txt")
                return
            } else {
                val sql = LitePal.find(AdSubscribeSql::class.java, ID.toLong()) ?: return
                sql.size = -1
                sql.save()
                importFile(AppInfo.adRulePath + sql.name)
                sql.size = size()
                sql.save()
            }
        } finally {
            writeLock.unlock()
        }
    }

    private fun importFile(path: String) {
        // The old cache folder and lists are wiped first, so the rebuilt lists hold only what this
        // text file parses to. save() then recreates the cache.
        UFile.del(tmPath)
        r.clear()
        wr.clear()
        e.clear()
        we.clear()
        (UFile.getFile2String(path) ?: "").split("\n").forEach {
            AdUtils.parserRule(it) { adRule ->
                adRule.f = ID
                put(adRule)
            }
        }
        save()
    }

    fun put(rule: String) {
        // Every rule accepted by put2 starts its own background saveTxtFile.
        put2(rule) { saveTxtFile() }
    }

    fun put2(rule: String, listener: () -> Unit) {
        try {
            writeLock.lock()
            AdUtils.parserRule(rule) {
                val irules = when (it.w) {
                    AdKeyType.TYPE_WR -> wr
                    AdKeyType.TYPE_E -> e
                    AdKeyType.TYPE_WE -> we
                    else -> r
                }
                // Only a rule for which esAdReg returns null is added. Otherwise nothing is staged
                // and the listener is not called, so putting the same rule twice triggers one
                // save.
                val isExists = AdUtils.esAdReg(irules, it)
                if (isExists == null) {
                    put(it)
                    // The raw input line is staged with a leading newline, so it starts on its own
                    // line when appended to the file.
                    putTm += "\n$rule"
                    listener()
                }
            }
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * 按类型添加广告规则
     */
    fun put(ad: AdReg) {
        try {
            writeLock.lock()
            val irules = when (ad.w) {
                AdKeyType.TYPE_WR -> wr
                AdKeyType.TYPE_E -> e
                AdKeyType.TYPE_WE -> we
                else -> r
            }

            AdUtils.esPut(irules, ad)
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * 删除广告规则并保存
     */
    fun del(ad: AdReg) {
        try {
            writeLock.lock()
            val irules = when (ad.w) {
                AdKeyType.TYPE_WR -> wr
                AdKeyType.TYPE_E -> e
                AdKeyType.TYPE_WE -> we
                else -> r
            }
            AdUtils.esDelete(irules, ad)
            // Only the serialized caches are rewritten here; the text rule file is left as it was.
            save()
        } finally {
            writeLock.unlock()
        }
    }
}
