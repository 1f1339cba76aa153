/*
 * Imports a signed template archive whose path arrives in the "file" extra, once the passport is
 * loaded. parse() extracts the zip into a cache subfolder and picks out the template JSON, the PNG
 * logo and index.json. validate() checks the Base64 RSA signatures stored in index.json against
 * the embedded public key. The template is then rejected if already known, or moved into the
 * imported-templates directory and registered. parse() must run before isTemplateExists() and
 * save(), since both read the json, logo and index fields it sets, and each outcome reveals one
 * status TextView.
 */
package tech.lorvovio.android.id_guard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.core.view.isVisible

import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.File
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import net.lingala.zip4j.ZipFile

import tech.lorvovio.android.id_guard.model.KnownApps
import tech.lorvovio.android.id_guard.model.Passport

class TemplateImporter : BaseActivity() {

	/**
	 * Null when the intent lacks the "file" extra; importTemplate then shows the not-available
	 * message.
	 */
	private var savedFile: File? = null

	/**
	 * Set by parse() to files inside the extraction folder; save() moves them out.
	 */
	private var json: File? = null
	private var logo: File? = null

	private var index: File? = null

	/**
	 * Created on first access under the cache directory; each archive is extracted into its own
	 * "<archive name>.files" subfolder here.
	 */
	private val workingDirectory by lazy {
		val workingDirectory = File(applicationContext.cacheDir, "templates")
		if (!workingDirectory.exists()) workingDirectory.mkdirs()
		return@lazy workingDirectory
	}

	/**
	 * Keeps the import from running again when onStart is called repeatedly, for example after
	 * returning from authentication.
	 */
	private var imported = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentViewWithActionBar(R.layout.template_importer_activity, R.string.importTemplate)
		findViewById<MaterialButton>(R.id.closeButton).setOnClickListener { finish() }
		val filePath = intent.getStringExtra("file") ?: return
		savedFile = File(filePath)
	}

	override fun onStart() {
		super.onStart()
		// 检查身份验证
		if (!Passport.main.isProtected) return
		// When the passport is not yet loaded, the import waits for a later onStart in which it
		// is.
		if (!Passport.main.isLoaded()) startAuthentication() else {
			if (!imported) {
				importTemplate()
				imported = true
			}
		}
	}

	/**
	 * Checks run in order and the first failure shows its own message and stops: missing archive,
	 * bad or unsigned content, duplicate template, failed save.
	 */
	private fun importTemplate() {
		if (savedFile?.exists() != true) {
			findViewById<TextView>(R.id.notAvailableTextView).isVisible = true
			return
		}
		// 解析文件，检查模版数据正确性
		if (!parse()) {
			findViewById<TextView>(R.id.invalidTemplateTextView).isVisible = true
			return
		}
		// 检查模版是否存在
		if (isTemplateExists()) {
			findViewById<TextView>(R.id.existTemplateTextView).isVisible = true
			return
		}
		// 保存模版
		val saveResult = runCatching { save() }.getOrNull()
		if (saveResult != true) {
			findViewById<TextView>(R.id.failedTextView).isVisible = true
			return
		}
		// 导入成功
		findViewById<TextView>(R.id.successTextView).isVisible = true
		findViewById<TextView>(R.id.successTextView).text = String.format(getString(R.string.importTemplateSuccess), "")
		// 清除模版文件
		savedFile?.delete()
		File(workingDirectory, "${savedFile!!.name}.files").deleteRecursively()
	}

	fun parse(): Boolean {
		val tempDir = File(workingDirectory, "${savedFile!!.name}.files")
		// Clears leftovers from an earlier attempt so the searches below see only this archive's
		// files.
		if (tempDir.exists()) tempDir.deleteRecursively()
		try {
			ZipFile(savedFile).extractAll(tempDir.path)
		} catch (_: Throwable) {
			return false
		}
		// Only top-level files are searched, and the template JSON is the first .json that is not
		// index.json; a missing file or failed listing makes parse() return false.
		json = tempDir.listFiles()?.find { it.name != "index.json" && it.extension == "json" } ?: return false
		logo = tempDir.listFiles()?.find { it.extension == "png" } ?: return false
		index = tempDir.listFiles()?.find { it.name == "index.json" } ?: return false
		val indexData = runCatching { JsonParser.parseString(index!!.readText()).asJsonObject }.getOrNull() ?: return false
		return validate(json!!, logo!!, indexData)
	}

	private fun isTemplateExists(): Boolean {
		if (json == null) return false
		// The JSON's base name is the template key; a non-default lookup result means that
		// template is already present.
		return KnownApps.getTemplate(json!!.nameWithoutExtension).isNotDefault()
	}

	fun save(): Boolean {
		val basicDirectory = KnownApps.importedTemplatesDirectory
		val templateDirectory = File(basicDirectory, "${json!!.nameWithoutExtension}")
		// Any existing directory for the same key is replaced.
		if (templateDirectory.exists()) templateDirectory.deleteRecursively()
		templateDirectory.mkdirs()
		json!!.renameTo(File(templateDirectory, json!!.name))
		logo!!.renameTo(File(templateDirectory, logo!!.name))
		index!!.renameTo(File(templateDirectory, index!!.name))
		KnownApps.main.loadImportedTemplate(templateDirectory)
		return true
	}

	companion object {

		/**
		 * @return Intent to start this Activity
		 * */
		fun makeIntent(context: Context, file: String): Intent {
			return Intent(context, TemplateImporter::class.java).putExtra("file", file)
		}

		val logTag = TemplateImporter::class.simpleName

		private const val publicKeyString = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAy4T5q1+uuHbaa65opaWucUcYUMNF1J2gPLFffg1yy23s50HnPNhKivTADQqeDnCZ4QviiE7PvIFOy9kOby9fTr2p5dEDb+X+OyWFC/zhgwRJR5ztqyY3Y3R+jz4Pwa+NJ4g4QgS1Q8qhe0wzE/q1wTkNnvnLqXMFTkvDxnqUQy1bI4B7w0tBxqvZCAn0Q/8OVE5Dn9QcVbplFSQ+9/K1uFnya0cJLV7B08WFumONd/ekk2LqeClGUOYmmQ7QI1SRcbKizaoJH+AF0pkQO0Fu6OWc3xr9ukpr/N+jq141FPG46whTjxqXbBYBdTSg0Qq2s7p2Lawbsu3WMepTbfgXLQIDAQAB"

		private fun getPublicKey(): PublicKey {
			// The constant is Base64 text of an X.509-encoded RSA public key.
			val keySpec = X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyString))
			val keyFactory = KeyFactory.getInstance("RSA")
			return keyFactory.generatePublic(keySpec)
		}

		private fun verify(signature: ByteArray, file: File): Boolean {
			// 获取文件的字节数组
			val data = file.readBytes()
			// Verifies the whole file's bytes with SHA-256 and RSA.
			val sig = Signature.getInstance("SHA256WithRSA")
			sig.initVerify(getPublicKey())
			sig.update(data)
			return sig.verify(signature)
		}

		/**
		 * Both files must be regular files with the same base name, such as app.json and app.png.
		 * A missing signature key, bad Base64 or a verification exception yields false.
		 */
		fun validate(json: File, logo: File, index: JsonObject): Boolean {
			if (!json.isFile || !logo.isFile) return false
			if (json.nameWithoutExtension != logo.nameWithoutExtension) return false
			return runCatching {
				val jsonSignature = Base64.getDecoder().decode(index["jsonSignature"].asString)
				val logoSignature = Base64.getDecoder().decode(index["logoSignature"].asString)
				return verify(jsonSignature, json) && verify(logoSignature, logo)
			}.getOrNull() ?: return false
		}

	}

}
