/*
 * A task whose fields default to id 0, operation 0 and the System context; instance is one shared
 * value built from those defaults.
 */
package evnevex.com.nfc.nfc_plugin

data class SystemTask(override val taskId : Int = 0,
                      override val mainOperation: Int = 0,
                      override val context : AppCommand = AppCommand.System
) : EvnevexNFCTask {

    companion object {
        val instance : SystemTask = SystemTask()
    }


}
