/*
 * Mutable holder of one-time password settings; digits and period start at zero.
 */
package tech.lorvovio.android.id_guard.model

class OtpToken {
	var secret: ByteArray? = null
	var accountName: String? = null
	var algorithm: String? = null
	var issuer: String? = null
	var digits = 0
	var type: String? = null
	var period: Long = 0
}
