/*
 * Keeps the observable list of files being imported, so an import can set one file's status or
 * raise one of its counters by position.
 */
package tech.lorvovio.android.id_guard

import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel

class ImportingFileListViewModel() : ViewModel() {
    var files = mutableStateListOf<ImportingFile>()
        private set

    fun updateFiles(files : List<ImportingFile>) {
        this.files.removeAll(this.files)
        this.files.addAll(files)
    }

    /**
     * Every update removes the file and re-inserts it at the same index. Changing its fields alone
     * does not change the state list, but the removal and insertion do. The index must lie in 0
     * until files.size.
     */
    fun updateStatus(index : Int, status : String) {
        val file = this.files.removeAt(index)
        file.status = status
        this.files.add(index, file)
    }

    fun updateDuplicated(index : Int) {
        val file = this.files.removeAt(index)
        file.duplicated += 1
        this.files.add(index, file)
    }

    fun updateSuccess(index : Int) {
        val file = this.files.removeAt(index)
        file.success += 1
        this.files.add(index, file)
    }

    fun updateError(index : Int) {
        val file = this.files.removeAt(index)
        file.error += 1
        this.files.add(index, file)
    }

    fun updateTotal(index : Int) {
        val file = this.files.removeAt(index)
        file.total += 1
        this.files.add(index, file)
    }
}
