package database

import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

class DatabaseThread {
    private val queue: BlockingQueue<Runnable> = LinkedBlockingQueue()
    private lateinit var thread: Thread

    companion object {
        @Volatile var shouldRun = true
    }

    fun addToQueue(function: Runnable) {
        queue.add(function)
    }

    fun startThread() {
        // take() blocks while the queue is empty, so clearing shouldRun ends the loop only after
        // the next job runs; MineDB.stop queues an empty one.
        thread = Thread {
            while (shouldRun) {
                val currentJob = queue.take()
                currentJob.run()
            }
        }
        thread.name= "mineconnect.db"
        thread.start()
    }
}
