/*
 * Describes a task by id, main operation and AppCommand context, and hands out ids from one
 * counter shared by all callers.
 */
package evnevex.com.nfc.nfc_plugin

interface EvnevexNFCTask {
    val taskId : Int
    val mainOperation : Int
    val context : AppCommand

    companion object {
        private var taskCounter = 0x00

        /**
         * The counter is incremented before it is returned, so the first id given is 1.
         */
        fun getTaskId () : Int {
            taskCounter++
            // on wrap-around, skip 0 and continue with 1
            if (taskCounter==0x00) {
                taskCounter += 0x01
            }
            return taskCounter
        }
    }
}
