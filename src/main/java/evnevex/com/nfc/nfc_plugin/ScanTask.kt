/*
 * Scan task with no product data, defaulting to operation 4 and the Scan command.
 */
package evnevex.com.nfc.nfc_plugin

data class ScanTask(
    override val mainOperation: Int = 4,
    override val taskId: Int = EvnevexNFCTask.getTaskId(),
    override val context: AppCommand = AppCommand.Scan,
) : EvnevexNFCTask
