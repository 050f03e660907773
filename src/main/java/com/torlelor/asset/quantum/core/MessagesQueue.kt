/*
 * Bounded, synchronized buffer of Package objects. push refuses new items once maxSize is reached,
 * and flush drains everything in insertion order into a new list.
 */
package com.torlelor.asset.quantum.core

import com.torlelor.asset.quantum.core.model.Package
import java.util.Collections
import java.util.LinkedList

class MessagesQueue(
    private var maxSize: Int
) {

    val queue: MutableList<Package>

    init {
        queue = Collections.synchronizedList(LinkedList())
    }

    fun push(message: Package): Boolean {
        return if (size() < maxSize) queue.add(message) else false
    }

    fun size(): Int {
        return queue.size
    }

    val isEmpty: Boolean
        get() = queue.isEmpty()

    fun flush(): List<Package> {
        val packages: MutableList<Package> = java.util.ArrayList()
        if (!isEmpty) {
            // Iterating a synchronized list requires holding its lock by hand, and holding it also
            // keeps a concurrent push out until the drain finishes.
            synchronized(lock = queue) {
                val iterator = queue.iterator()
                while (iterator.hasNext()) {
                    packages.add(iterator.next())
                    iterator.remove()
                }
            }
        }
        return packages
    }

    fun toArray(): Array<Package> {
        return queue.toTypedArray()
    }
}
