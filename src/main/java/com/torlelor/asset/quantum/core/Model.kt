/*
 * Keeps shared tracking state: per-key impressions in a concurrent map, sub-models for playback,
 * login, flow and page, and a sorted map of nested values reached by path strings. Path reads and
 * writes go through getFromPath, setToPath and MapUtils while holding the instance lock, so they
 * do not interleave.
 */
package com.torlelor.asset.quantum.core

import com.torlelor.asset.quantum.core.model.FlowModel
import com.torlelor.asset.quantum.core.model.ImpressionModel
import com.torlelor.asset.quantum.core.model.LoginModel
import com.torlelor.asset.quantum.core.model.PageViewModel
import com.torlelor.asset.quantum.core.model.PlaybackModel
import com.torlelor.asset.quantum.core.model.State
import com.torlelor.asset.quantum.core.model.Visit
import com.torlelor.asset.quantum.core.utils.MapUtils
import com.torlelor.asset.quantum.core.utils.getFromPath
import com.torlelor.asset.quantum.core.utils.setToPath

import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap

class Model {

    /**
     * Thread safety here comes from the ConcurrentHashMap, not the instance lock; the map is
     * created on first access.
     */
    val impressions: MutableMap<String, ImpressionModel> by lazy { ConcurrentHashMap<String, ImpressionModel>() }

    /**
     * Both reads and writes lock, while visit and state lock only on read.
     */
    @set:Synchronized
    @get:Synchronized
    var activeStates: Array<String> = emptyArray()

    @get:Synchronized
    var visit: Visit = Visit()

    @get:Synchronized
    var state: State = State()

    @get:Synchronized
    val data: TreeMap<String, Any> = TreeMap()

    @get:Synchronized
    val playback = PlaybackModel()

    @get:Synchronized
    val login = LoginModel()

    @get:Synchronized
    val flowModel = FlowModel()

    @get:Synchronized
    val page = PageViewModel()

    /**
     * Like get, writes here are synchronized against concurrent reads.
     */
    @Synchronized
    fun set(path: String, value: Any) {
        data.setToPath(path, value)
    }

    @Synchronized
    fun get(path: String): Any? {
        return data.getFromPath(path)
    }

    /**
     * Each entry goes through MapUtils.setValue; unlike set, the values may be null.
     */
    @Synchronized
    fun setAll(data: Map<String, Any?>) {
        for ((key, value) in data) {
            MapUtils.setValue(this.data, key, value)
        }
    }

    /**
     * A key stored flat, such as "a.b" at the top level, is removed directly; any other path is
     * handed to MapUtils.delete as a nested path.
     */
    @Synchronized
    fun remove(path: String) {
        if (data.containsKey(path)) {
            data.remove(path)
        } else {
            MapUtils.delete(data, path)
        }
    }
}
