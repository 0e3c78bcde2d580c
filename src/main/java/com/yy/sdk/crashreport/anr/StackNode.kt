package com.yy.sdk.crashreport.anr

/**
 * Stack sample node kept in a bounded, shared pool.
 */
class StackNode {
    companion object {
        /**
         * Head of the free list, chained through next; read and written only while holding the
         * StackNode class lock.
         */
        private var sStack: StackNode? = null
        private var sPoolSize = 0

        fun obtain(): StackNode {
            synchronized(StackNode::class.java) {
                if (null != sStack) {
                    val m = sStack!!
                    sStack = m.next
                    // Detach the node so the caller cannot reach the rest of the pool.
                    m.next = null
                    sPoolSize--
                    return m
                }
            }
            // An empty pool falls back to a fresh allocation.
            return StackNode()
        }
    }

    private val MAX_POOL_SIZE = 201

    var next: StackNode? = null
    var time: Long = 0
    var stackTraceElements: Array<StackTraceElement>? = null

    fun recycleUnchecked() {
        time = 0
        // Drop the stack array so a pooled node does not keep it reachable.
        stackTraceElements = null
        synchronized(StackNode::class.java) {
            // Once 201 nodes are pooled, the node is not linked in and is simply discarded.
            if (sPoolSize < MAX_POOL_SIZE) {
                next = sStack
                sStack = this
                sPoolSize++
            }
        }
    }
}
