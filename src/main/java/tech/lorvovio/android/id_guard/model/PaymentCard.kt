package tech.lorvovio.android.id_guard.model

// 取前 length 个字符，不足时返回整个字符串
fun String.prefix(length: Int): String = substring(0, minOf(length, this.length))
