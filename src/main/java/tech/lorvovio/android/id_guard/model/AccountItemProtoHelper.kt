/*
 * Extension helpers over the generated protobuf account types. They resolve logo and attachment
 * names through AttachmentInfo.make, read logo bytes from a caller-given directory, pick a
 * backup's initial revision, and derive hex ids and meta builders with a replaced account key.
 */
package tech.lorvovio.android.id_guard.model

import com.google.protobuf.ByteString

import java.io.File

import tech.lorvovio.android.id_guard.utils.hexString
import tech.lorvovio.id_guard.AccountItemOuterClass.AccountItemMeta
import tech.lorvovio.id_guard.AccountItemOuterClass.AccountV202204
import tech.lorvovio.id_guard.AccountItemOuterClass.RepositoryBackupV202204

val AccountV202204.logoIdentifier: String?
    get() = AttachmentInfo.make(logo)?.identifier

/**
 * Returns null when the logo has no identifier, when the file is absent, or when reading throws.
 */
fun AccountV202204.readLogo(directory: File): ByteArray? {
    val identifier = logoIdentifier ?: return null
    val attachment = File(directory, identifier)
    if (!attachment.exists()) return null

    return runCatching { attachment.readBytes() }.getOrNull()
}

/**
 * Field data is decoded as UTF-8 text before parsing, and entries that fail to parse are dropped.
 */
val AccountV202204.attachments: List<AttachmentInfo>
    get() = (basicList + customList + advancedList).filter { it.key == FieldKey.Attachment.name }
        .mapNotNull { AttachmentInfo.make(String(it.data.toByteArray())) }

val RepositoryBackupV202204.initialRevision: AccountV202204?
    get() = revisionsList.firstOrNull { it.revision.version == initial }

val AccountItemMeta.id: String
    get() = uuid.toByteArray().hexString

fun AccountItemMeta.newBuilder(key: ByteArray): AccountItemMeta.Builder =
    AccountItemMeta.newBuilder(this).setAccountKey(ByteString.copyFrom(key))
