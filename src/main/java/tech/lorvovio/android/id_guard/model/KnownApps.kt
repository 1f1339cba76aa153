/*
 * Keeps an in-memory registry of account templates keyed by identifier, plus a lookup table from
 * each lowercased alias, website, app id, identifier and localized name to its identifier. The
 * single instance main is built on first companion access. The constructor parses the bundled JSON
 * assets, then the fixed SecureTemplate entries are added, and then imported template folders are
 * validated and added. Companion lookups turn an app name or URL into an identifier through
 * getUnifiedName before reading knownApps. A later addition overwrites an earlier owner of the
 * same alias, so load order decides which template wins.
 */
package tech.lorvovio.android.id_guard.model

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.io.InputStreamReader
import tech.lorvovio.android.id_guard.model.IdGuardApplication
import tech.lorvovio.android.id_guard.TemplateImporter
import tech.lorvovio.android.id_guard.utils.DomainNameHelper
import tech.lorvovio.android.id_guard.utils.Log

class KnownApps private constructor(){
    /**
     * Maps identifier to template, and the companion lookups read it directly.
     */
    private var knownApps = mutableMapOf<String, SecureTemplate>()
    /**
     * Keys are always lowercase because addTemplate is the only writer and lowercases them, and
     * values are template identifiers.
     */
    private val knownAppsNames = mutableMapOf<String, String>()

    init {
        // Each asset file may hold one template object or an array of them.
        IdGuardApplication.context.assets.list(accountTemplateDirectory)!!.forEach { name ->
            loadTemplates(name)
        }
    }

    private fun loadImportedTemplates() {
        val directories = importedTemplatesDirectory.listFiles() ?: return
        for (dir in directories) {
            loadImportedTemplate(dir)
        }
    }

    fun loadImportedTemplate(directory: File) {
        if (!directory.isDirectory)
            return
        // A folder is skipped without logging unless it holds a non-index JSON data file, a PNG
        // logo and index.json.
        val dataFile = directory.listFiles()?.firstOrNull { it.name != "index.json" && it.extension == "json" } ?: return
        val logoFile = directory.listFiles()?.firstOrNull { it.extension == "png" } ?: return

        val indexFile = directory.listFiles()?.firstOrNull { it.name == "index.json" } ?: return
        // If index.json cannot be read or is not a JSON object, the folder is skipped.
        val indexObject = runCatching {
            JsonParser.parseString(indexFile.readText()).asJsonObject
        }.getOrNull() ?: return

        val isValid = TemplateImporter.validate(dataFile, logoFile, indexObject)
        if (!isValid) {
            Log.w(tag, "invalid imported template ${directory.name}")
            return
        }

        val templateString = dataFile.readText()
        // Only the first template is used when the data file holds an array.
        val template = makeTemplates(templateString).firstOrNull() ?: return
        template.isImported = true
        if (!isImportable(template)) {
            Log.e(tag, "imported template is not importable. `$templateString`")
            return
        }

        addTemplate(template)
        // If isForPro is missing or not a boolean, it stays false and the template is granted to
        // the current plan.
        var isForPro = false
        runCatching {
            isForPro = indexObject.get("isForPro").asBoolean
        }
        if (!isForPro) {
            UserPlan.current.allowApps.add(template.identifier)
        }
    }

    private fun isImportable(template: SecureTemplate): Boolean {
        if (knownApps[template.identifier] != null) {
            Log.e(tag, "SecureTemplate `${template.identifier}` exists in knownApps")
            return false
        }

        // This checked set leaves out the identifier and localized names, which addTemplate also
        // registers.
        val fillables = template.alias
            .plus(template.websites)
            .plus(template.androidApps)
            .plus(template.iosApps)
        if (fillables.any { it.isEmpty() }) {
            Log.e(tag, "SecureTemplate `${template.identifier}` has empty fillable value")
            return false
        }

        // These names are checked lowercased, as addTemplate stores them, so a case-only clash
        // with an existing key is caught here too.
        val duplicate = fillables.firstOrNull { knownAppsNames[it.lowercase()] != null }
        if (duplicate != null) {
            Log.e(tag, "$duplicate in template ${template.identifier} exists in knownAppsNames")
            return false
        }
        return true
    }

    private fun addTemplate(template: SecureTemplate) {
        knownApps[template.identifier] = template
        // The set removes a repeated name, as when base equals en, and filterNotNull drops absent
        // translations.
        val localized = setOf(template.localizedName.base, template.localizedName.zh, template.localizedName.en).filterNotNull()
        val aliases = template.alias
            .plus(template.websites)
            .plus(template.androidApps)
            .plus(template.iosApps)
            .plus(listOf(template.identifier))
            .plus(localized)
        aliases.map {
            it.lowercase()
        }.forEach {
            // A clash is only logged, and the new template takes over the alias.
            if (knownAppsNames[it] != null) {
                Log.d("template", "alias warn ${template.identifier} alias $it previous ${knownAppsNames[it]}")
            }
            knownAppsNames[it] = template.identifier
        }
    }

    /**
     * JSON that is neither an object nor an array yields no templates.
     */
    private fun makeTemplates(jsonString: String): List<SecureTemplate> {
        val json = JsonParser.parseString(jsonString)
        if (json.isJsonObject) {
            return listOf(makeTemplate(json))
        }
        if (json.isJsonArray) {
            return json.asJsonArray.map {
                makeTemplate(it)
            }
        }
        return emptyList()
    }

    private fun makeTemplate(json: JsonElement): SecureTemplate {
        val gson = Gson()
        return gson.fromJson(json, SecureTemplate::class.java).apply {
            initJsonFields()
        }
    }

    private fun loadTemplates(fileName: String) {
        val asset = IdGuardApplication.context.assets.open("$accountTemplateDirectory/$fileName")
        val jsonString = InputStreamReader(asset).readText()
        val templates = makeTemplates(jsonString)
        templates.forEach {
            addTemplate(it)
        }
    }

    companion object {
        val tag = "KnownApps"

        /**
         * Fixed entries come after the assets, so they take over any alias they share. Imports
         * come last and are rejected on any clash.
         */
        val main = KnownApps().also {
            it.addTemplate(SecureTemplate.paymentCard)
            it.addTemplate(SecureTemplate.backupPasswordFile)
            it.addTemplate(SecureTemplate.masterPasswordFile)
            it.addTemplate(SecureTemplate.secureNote)
            it.addTemplate(SecureTemplate.idCard)
            it.addTemplate(SecureTemplate.contact)

            it.loadImportedTemplates()
        }

        const val accountLogoDirectory = "account-icons/"

        /**
         * The folder is created on each access if it does not exist.
         */
        val importedTemplatesDirectory: File
            get() {
                val directory = File(IdGuardApplication.context.applicationContext.dataDir, "imported-templates")
                if (!directory.exists()) {
                    directory.mkdirs()
                }
                return directory
            }

        const val accountTemplateDirectory = "account-templates"

        fun lookupTemplateIdentifier(alias: String): String? {
            // The alias must already be lowercase and trimmed, because it is read from the table
            // as given.
            return main.knownAppsNames[alias]
        }

        fun getTemplateByIdentifier(identifier: String): SecureTemplate? {
            return main.knownApps[identifier]
        }

        /**
         * getUnifiedName may return a bare domain rather than an identifier. A name that matches
         * nothing gives SecureTemplate.default.
         */
        fun getTemplate(appName: String): SecureTemplate {
            val name = getUnifiedName(appName)
            return main.knownApps[name] ?: SecureTemplate.default
        }

        fun getAllowedTemplate(appName: String): SecureTemplate {
            val template = getTemplate(appName)
            // A known template that the current plan does not allow is replaced by the default.
            if (UserPlan.current.isAllowApp(template.identifier)) {
                return template
            }
            return SecureTemplate.default
        }

        fun getAllowedTemplate(identifier: String, appName: String): SecureTemplate {
            // An empty identifier falls back to the app name.
            return getAllowedTemplate(if (identifier.isEmpty()) appName else identifier)
        }

        /**
         * For example, " GitHub " is trimmed and lowercased, and if "github" is an alias its
         * identifier is returned. Otherwise the input is reduced to a domain and mapped again.
         */
        fun getUnifiedName(appName: String): String {
            val key = appName.trim()

            if (main.knownAppsNames.containsKey(key.lowercase())) {
                return main.knownAppsNames[key.lowercase()]!!
            }

            val domain = DomainNameHelper.getDomainName(key)
            // For auth0.com, the whole trimmed input is returned instead of the domain.
            when (domain) {
                "auth0.com" -> {
                    return key
                }
                "amazon.com" -> {
                    val secondLevelDomain = DomainNameHelper.extractSecondLevelDomain(key)
                    // If the helper returns "amazon.com" and the second-level part is
                    // "aws.amazon.com", that string is returned without a table lookup.
                    if (secondLevelDomain == "aws.amazon.com") {
                        return secondLevelDomain
                    }
                }
                "qq.com" -> {
                    val secondLevelDomain = DomainNameHelper.extractSecondLevelDomain(key)
                    if (secondLevelDomain == "weixin.qq.com" || secondLevelDomain == "exmail.qq.com")
                        return secondLevelDomain
                }
            }

            val name = main.knownAppsNames[domain.lowercase()]
            // An unmapped domain is returned as is, so it may name no template.
            return name ?: domain
        }

        fun getAppTag(appName: String): Array<String> {
            val name = getUnifiedName(appName)
            val template = main.knownApps[name]
            // An unknown name gives an empty array.
            return template?.tags?.getLocalized() ?: arrayOf()
        }

        fun isKnown(identifier: String): Boolean {
            return main.knownApps.containsKey(identifier)
        }
    }
}
