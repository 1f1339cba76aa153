/*
 * Chooses the drawable shown as an account's or app's logo, and writes logo images to app storage.
 * getAccountLogo tries sources in order: a user-attached image, built-in icons for three fixed
 * identifiers, a card-network icon for payment cards, a bundled or imported template icon, and
 * finally a generated letter logo. The letter logo draws the first character of a domain-like text
 * over a background from textLogoBackgrounds, chosen by hashing the text's bytes. UserPlan.current
 * gates the pro logos unless the caller passes an override flag. Separate helpers render installed
 * apps' icons to PNG bytes or files, and export the letter backgrounds as PNG files.
 */
package tech.lorvovio.android.id_guard.model

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.webkit.URLUtil
import androidx.appcompat.content.res.AppCompatResources
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.Locale
import kotlin.math.abs
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.utils.DomainNameHelper
import tech.lorvovio.android.id_guard.utils.Log

/**
 * Holds no mutable state besides the fixed background list, so its methods can be called in any
 * order. Asset and file lookups turn failures into null, while the `!!` call sites throw when a
 * required icon is absent.
 */
object LogoHelper {
    /**
     * Log tag for the APK icon helpers; getImportedTemplateLogo logs under its own tag instead.
     */
    private val TAG = "LogoHelper"

    /**
     * Returns the first logo the chain finds. Because the last step, makeTextLogo, never returns
     * null, a drawable always comes back despite the nullable type. Passing allowUseProLogo = true
     * unlocks custom, card-network and template logos even on a non-pro plan.
     */
    fun getAccountLogo(
        context: Context,
        account: AccountItem,
        allowUseProLogo: Boolean = false
    ): Drawable? {
        // True when the plan is pro or the caller forces it; this one flag gates the custom image,
        // card-network icons and template icons below.
        val canUseProLogo = UserPlan.current.isProPlan || allowUseProLogo
        val customLogo =
            if (canUseProLogo) {
                // AttachmentInfo.makeImage decodes the stored attachment. A null result falls
                // through to the built-in chain instead of returning early.
                AttachmentInfo.makeImage(account.logoAttachmentData)?.let {
                    BitmapDrawable(
                        context.resources,
                        it
                    )
                }
            } else {
                null
            }
        if (customLogo != null) {
            return customLogo
        }

        // The fixed identifiers are checked before the payment-card branch. So an account whose
        // identifier is one of them keeps that icon, when it loads, even if it is flagged as a
        // payment card.
        return getMykiLogo(account)
            ?: (if (account.isPaymentCard) {
                // This branch never yields null: non-pro callers still get the generic card icon.
                // So payment cards never reach the template or letter-logo steps.
                getPaymentCardLogo(account.cardNumber, canUseProLogo)
            } else {
                null
            })
            ?: getTemplateLogo(account, canUseProLogo)
            ?: makeTextLogo(context, account)
    }

    /**
     * Covers exactly three identifiers, each mapped to the template asset of the same name. Any
     * other identifier yields null, so the chain continues.
     */
    private fun getMykiLogo(account: AccountItem): Drawable? {
        return when (account.identifier) {
            "idCard",
            "contact",
            "secureNote" -> loadTemplateLogo(account.identifier)
            else -> null
        }
    }

    /**
     * The name goes through KnownApps.getUnifiedName before lookup. Without the override, a
     * template icon is used only when the plan allows this specific app. Bundled assets are tried
     * before imported templates.
     */
    private fun getTemplateLogo(account: AccountItem, allowUseProLogo: Boolean): Drawable? {
        val templateName = KnownApps.getUnifiedName(account.identifierOrName)
        if (allowUseProLogo || UserPlan.current.isAllowApp(templateName)) {
            return loadTemplateLogo(templateName) ?: getImportedTemplateLogo(templateName)
        }
        return null
    }

    private fun makeTextLogo(context: Context, account: AccountItem): Drawable {
        var text = account.identifierOrName
        if (URLUtil.isValidUrl(text)) {
            // A stored web address contributes only its host part. If URL parsing throws, the raw
            // text is kept.
            text = runCatching { URL(text).host }.getOrNull() ?: text
        }
        return makeTextLogo(context, text)
    }

    /**
     * Looks up a logo by app name instead of by account, and defaults to allowing pro logos. It
     * loads the template before checking the plan, so a template that was found can still be
     * rejected and replaced by a letter logo.
     */
    fun getLogo(
        context: Context,
        appName: String,
        allowUseProLogo: Boolean = true
    ): Drawable? {
        val unifiedName = KnownApps.getUnifiedName(appName)
        // Unknown names skip template lookup entirely and go straight to the letter logo.
        if (KnownApps.isKnown(unifiedName)) {
            val templateLogo = loadTemplateLogo(unifiedName) ?: getImportedTemplateLogo(unifiedName)
            if (templateLogo != null && (allowUseProLogo || UserPlan.current.isAllowApp(unifiedName))) {
                return templateLogo
            }
        }

        // trim url scheme and path etc
        val text = if (URLUtil.isValidUrl(appName)) runCatching { URL(appName).host }
            .getOrNull() else appName
        // text is null only when URL parsing failed; in that case the original name is drawn.
        return makeTextLogo(context, text ?: appName)
    }

    /**
     * Trims leading and trailing characters at or below space, reduces the text with
     * DomainNameHelper.getDomainName, and substitutes a single space for an empty result. The
     * substitution matters because drawBitmap needs at least one character for substring and
     * reduce.
     */
    private fun makeTextLogo(context: Context, text: String): Drawable {
        val bitmap = drawBitmap(context, DomainNameHelper.getDomainName(text.trim { it <= ' ' }).ifEmpty { " " })
        return BitmapDrawable(context.resources, bitmap)
    }

    /**
     * Returns null for names whose template is the default one, so unknown names never pick up an
     * unrelated asset. Otherwise it reads the bundled PNG asset.
     */
    fun loadTemplateLogo(identifier: String): Drawable? {
        val template = KnownApps.getTemplate(identifier)
        return if (template.isDefault()) null else loadAccountLogo(identifier)
    }

    /**
     * Opens account-icons/<identifier>.png from the APK assets; a missing asset throws inside
     * runCatching and becomes null. This method skips the default-template check, and
     * getPaymentCardLogo calls it directly for card-network names.
     */
    private fun loadAccountLogo(identifier: String): Drawable? {
        return runCatching {
            val stream =
                IdGuardApplication.context.assets.open("account-icons/$identifier.png")
            Drawable.createFromStream(stream, null)
        }.getOrNull()
    }

    /**
     * Looks up only templates flagged as imported, at <importedTemplatesDirectory>/<id>/<id>.png.
     * Drawable.createFromPath returns null when the file is missing or cannot be decoded, and any
     * exception also becomes null.
     */
    private fun getImportedTemplateLogo(identifier: String): Drawable? {
        return runCatching {
            if (KnownApps.getTemplate(identifier).isImported) {
                val file =
                    File(KnownApps.importedTemplatesDirectory, "$identifier/$identifier.png")
                Log.d("logo", "$identifier imported logo ${file.path} exists? ${file.exists()}")
                Drawable.createFromPath(file.path)
            } else null
        }.getOrNull()
    }

    /**
     * Background pool for letter logos: 29 themes with nine variants each, 261 entries in all.
     * getTextLogoBackground indexes into this list by hash, so reordering, adding or removing
     * entries changes the background that existing texts get.
     */
    private val textLogoBackgrounds = listOf(
        R.drawable.text_logo_atom_1,
        R.drawable.text_logo_atom_2,
        R.drawable.text_logo_atom_3,
        R.drawable.text_logo_atom_4,
        R.drawable.text_logo_atom_5,
        R.drawable.text_logo_atom_6,
        R.drawable.text_logo_atom_7,
        R.drawable.text_logo_atom_8,
        R.drawable.text_logo_atom_9,
        R.drawable.text_logo_cake_1,
        R.drawable.text_logo_cake_2,
        R.drawable.text_logo_cake_3,
        R.drawable.text_logo_cake_4,
        R.drawable.text_logo_cake_5,
        R.drawable.text_logo_cake_6,
        R.drawable.text_logo_cake_7,
        R.drawable.text_logo_cake_8,
        R.drawable.text_logo_cake_9,
        R.drawable.text_logo_car_1,
        R.drawable.text_logo_car_2,
        R.drawable.text_logo_car_3,
        R.drawable.text_logo_car_4,
        R.drawable.text_logo_car_5,
        R.drawable.text_logo_car_6,
        R.drawable.text_logo_car_7,
        R.drawable.text_logo_car_8,
        R.drawable.text_logo_car_9,
        R.drawable.text_logo_cube_1,
        R.drawable.text_logo_cube_2,
        R.drawable.text_logo_cube_3,
        R.drawable.text_logo_cube_4,
        R.drawable.text_logo_cube_5,
        R.drawable.text_logo_cube_6,
        R.drawable.text_logo_cube_7,
        R.drawable.text_logo_cube_8,
        R.drawable.text_logo_cube_9,
        R.drawable.text_logo_duck_1,
        R.drawable.text_logo_duck_2,
        R.drawable.text_logo_duck_3,
        R.drawable.text_logo_duck_4,
        R.drawable.text_logo_duck_5,
        R.drawable.text_logo_duck_6,
        R.drawable.text_logo_duck_7,
        R.drawable.text_logo_duck_8,
        R.drawable.text_logo_duck_9,
        R.drawable.text_logo_filmstrip_1,
        R.drawable.text_logo_filmstrip_2,
        R.drawable.text_logo_filmstrip_3,
        R.drawable.text_logo_filmstrip_4,
        R.drawable.text_logo_filmstrip_5,
        R.drawable.text_logo_filmstrip_6,
        R.drawable.text_logo_filmstrip_7,
        R.drawable.text_logo_filmstrip_8,
        R.drawable.text_logo_filmstrip_9,
        R.drawable.text_logo_football_1,
        R.drawable.text_logo_football_2,
        R.drawable.text_logo_football_3,
        R.drawable.text_logo_football_4,
        R.drawable.text_logo_football_5,
        R.drawable.text_logo_football_6,
        R.drawable.text_logo_football_7,
        R.drawable.text_logo_football_8,
        R.drawable.text_logo_football_9,
        R.drawable.text_logo_halloween_1,
        R.drawable.text_logo_halloween_2,
        R.drawable.text_logo_halloween_3,
        R.drawable.text_logo_halloween_4,
        R.drawable.text_logo_halloween_5,
        R.drawable.text_logo_halloween_6,
        R.drawable.text_logo_halloween_7,
        R.drawable.text_logo_halloween_8,
        R.drawable.text_logo_halloween_9,
        R.drawable.text_logo_heart_1,
        R.drawable.text_logo_heart_2,
        R.drawable.text_logo_heart_3,
        R.drawable.text_logo_heart_4,
        R.drawable.text_logo_heart_5,
        R.drawable.text_logo_heart_6,
        R.drawable.text_logo_heart_7,
        R.drawable.text_logo_heart_8,
        R.drawable.text_logo_heart_9,
        R.drawable.text_logo_html5_1,
        R.drawable.text_logo_html5_2,
        R.drawable.text_logo_html5_3,
        R.drawable.text_logo_html5_4,
        R.drawable.text_logo_html5_5,
        R.drawable.text_logo_html5_6,
        R.drawable.text_logo_html5_7,
        R.drawable.text_logo_html5_8,
        R.drawable.text_logo_html5_9,
        R.drawable.text_logo_island_1,
        R.drawable.text_logo_island_2,
        R.drawable.text_logo_island_3,
        R.drawable.text_logo_island_4,
        R.drawable.text_logo_island_5,
        R.drawable.text_logo_island_6,
        R.drawable.text_logo_island_7,
        R.drawable.text_logo_island_8,
        R.drawable.text_logo_island_9,
        R.drawable.text_logo_ladder_1,
        R.drawable.text_logo_ladder_2,
        R.drawable.text_logo_ladder_3,
        R.drawable.text_logo_ladder_4,
        R.drawable.text_logo_ladder_5,
        R.drawable.text_logo_ladder_6,
        R.drawable.text_logo_ladder_7,
        R.drawable.text_logo_ladder_8,
        R.drawable.text_logo_ladder_9,
        R.drawable.text_logo_leaf_1,
        R.drawable.text_logo_leaf_2,
        R.drawable.text_logo_leaf_3,
        R.drawable.text_logo_leaf_4,
        R.drawable.text_logo_leaf_5,
        R.drawable.text_logo_leaf_6,
        R.drawable.text_logo_leaf_7,
        R.drawable.text_logo_leaf_8,
        R.drawable.text_logo_leaf_9,
        R.drawable.text_logo_maple_1,
        R.drawable.text_logo_maple_2,
        R.drawable.text_logo_maple_3,
        R.drawable.text_logo_maple_4,
        R.drawable.text_logo_maple_5,
        R.drawable.text_logo_maple_6,
        R.drawable.text_logo_maple_7,
        R.drawable.text_logo_maple_8,
        R.drawable.text_logo_maple_9,
        R.drawable.text_logo_moon_1,
        R.drawable.text_logo_moon_2,
        R.drawable.text_logo_moon_3,
        R.drawable.text_logo_moon_4,
        R.drawable.text_logo_moon_5,
        R.drawable.text_logo_moon_6,
        R.drawable.text_logo_moon_7,
        R.drawable.text_logo_moon_8,
        R.drawable.text_logo_moon_9,
        R.drawable.text_logo_music_1,
        R.drawable.text_logo_music_2,
        R.drawable.text_logo_music_3,
        R.drawable.text_logo_music_4,
        R.drawable.text_logo_music_5,
        R.drawable.text_logo_music_6,
        R.drawable.text_logo_music_7,
        R.drawable.text_logo_music_8,
        R.drawable.text_logo_music_9,
        R.drawable.text_logo_palette_1,
        R.drawable.text_logo_palette_2,
        R.drawable.text_logo_palette_3,
        R.drawable.text_logo_palette_4,
        R.drawable.text_logo_palette_5,
        R.drawable.text_logo_palette_6,
        R.drawable.text_logo_palette_7,
        R.drawable.text_logo_palette_8,
        R.drawable.text_logo_palette_9,
        R.drawable.text_logo_pine_tree_1,
        R.drawable.text_logo_pine_tree_2,
        R.drawable.text_logo_pine_tree_3,
        R.drawable.text_logo_pine_tree_4,
        R.drawable.text_logo_pine_tree_5,
        R.drawable.text_logo_pine_tree_6,
        R.drawable.text_logo_pine_tree_7,
        R.drawable.text_logo_pine_tree_8,
        R.drawable.text_logo_pine_tree_9,
        R.drawable.text_logo_rocket_1,
        R.drawable.text_logo_rocket_2,
        R.drawable.text_logo_rocket_3,
        R.drawable.text_logo_rocket_4,
        R.drawable.text_logo_rocket_5,
        R.drawable.text_logo_rocket_6,
        R.drawable.text_logo_rocket_7,
        R.drawable.text_logo_rocket_8,
        R.drawable.text_logo_rocket_9,
        R.drawable.text_logo_snowflake_1,
        R.drawable.text_logo_snowflake_2,
        R.drawable.text_logo_snowflake_3,
        R.drawable.text_logo_snowflake_4,
        R.drawable.text_logo_snowflake_5,
        R.drawable.text_logo_snowflake_6,
        R.drawable.text_logo_snowflake_7,
        R.drawable.text_logo_snowflake_8,
        R.drawable.text_logo_snowflake_9,
        R.drawable.text_logo_source_branch_1,
        R.drawable.text_logo_source_branch_2,
        R.drawable.text_logo_source_branch_3,
        R.drawable.text_logo_source_branch_4,
        R.drawable.text_logo_source_branch_5,
        R.drawable.text_logo_source_branch_6,
        R.drawable.text_logo_source_branch_7,
        R.drawable.text_logo_source_branch_8,
        R.drawable.text_logo_source_branch_9,
        R.drawable.text_logo_sprout_1,
        R.drawable.text_logo_sprout_2,
        R.drawable.text_logo_sprout_3,
        R.drawable.text_logo_sprout_4,
        R.drawable.text_logo_sprout_5,
        R.drawable.text_logo_sprout_6,
        R.drawable.text_logo_sprout_7,
        R.drawable.text_logo_sprout_8,
        R.drawable.text_logo_sprout_9,
        R.drawable.text_logo_stocking_1,
        R.drawable.text_logo_stocking_2,
        R.drawable.text_logo_stocking_3,
        R.drawable.text_logo_stocking_4,
        R.drawable.text_logo_stocking_5,
        R.drawable.text_logo_stocking_6,
        R.drawable.text_logo_stocking_7,
        R.drawable.text_logo_stocking_8,
        R.drawable.text_logo_stocking_9,
        R.drawable.text_logo_sunny_1,
        R.drawable.text_logo_sunny_2,
        R.drawable.text_logo_sunny_3,
        R.drawable.text_logo_sunny_4,
        R.drawable.text_logo_sunny_5,
        R.drawable.text_logo_sunny_6,
        R.drawable.text_logo_sunny_7,
        R.drawable.text_logo_sunny_8,
        R.drawable.text_logo_sunny_9,
        R.drawable.text_logo_timer_1,
        R.drawable.text_logo_timer_2,
        R.drawable.text_logo_timer_3,
        R.drawable.text_logo_timer_4,
        R.drawable.text_logo_timer_5,
        R.drawable.text_logo_timer_6,
        R.drawable.text_logo_timer_7,
        R.drawable.text_logo_timer_8,
        R.drawable.text_logo_timer_9,
        R.drawable.text_logo_umbrella_1,
        R.drawable.text_logo_umbrella_2,
        R.drawable.text_logo_umbrella_3,
        R.drawable.text_logo_umbrella_4,
        R.drawable.text_logo_umbrella_5,
        R.drawable.text_logo_umbrella_6,
        R.drawable.text_logo_umbrella_7,
        R.drawable.text_logo_umbrella_8,
        R.drawable.text_logo_umbrella_9,
        R.drawable.text_logo_unicorn_1,
        R.drawable.text_logo_unicorn_2,
        R.drawable.text_logo_unicorn_3,
        R.drawable.text_logo_unicorn_4,
        R.drawable.text_logo_unicorn_5,
        R.drawable.text_logo_unicorn_6,
        R.drawable.text_logo_unicorn_7,
        R.drawable.text_logo_unicorn_8,
        R.drawable.text_logo_unicorn_9,
        R.drawable.text_logo_water_1,
        R.drawable.text_logo_water_2,
        R.drawable.text_logo_water_3,
        R.drawable.text_logo_water_4,
        R.drawable.text_logo_water_5,
        R.drawable.text_logo_water_6,
        R.drawable.text_logo_water_7,
        R.drawable.text_logo_water_8,
        R.drawable.text_logo_water_9,
        R.drawable.text_logo_wine_1,
        R.drawable.text_logo_wine_2,
        R.drawable.text_logo_wine_3,
        R.drawable.text_logo_wine_4,
        R.drawable.text_logo_wine_5,
        R.drawable.text_logo_wine_6,
        R.drawable.text_logo_wine_7,
        R.drawable.text_logo_wine_8,
        R.drawable.text_logo_wine_9,
    )

    /**
     * Writes every background as a PNG into <dataDir>/text-logos, named after its resource entry
     * name, and overwrites files from earlier runs. The mkdirs result is ignored; if the directory
     * cannot be created, the file write throws out of this method.
     */
    fun makeTextLogoBackgroundsForIos() {
        val dir = File(IdGuardApplication.context.dataDir, "text-logos")
        dir.mkdirs()
        textLogoBackgrounds.forEach { resourceId ->
            makeTextLogoBackground(resourceId, dir)
        }
    }

    /**
     * Rasterises one drawable resource at its intrinsic size. The `!!` throws if the id does not
     * resolve to a drawable.
     */
    private fun makeTextLogoBackground(resourceId: Int, dir: File) {
        // For example, text_logo_duck_3 becomes "text_logo_duck_3.png".
        val name = IdGuardApplication.context.resources.getResourceEntryName(resourceId) + ".png"

        val drawable = AppCompatResources.getDrawable(IdGuardApplication.context, resourceId)!!
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        val stream = ByteArrayOutputStream()
        // The bytes written come from getBitmapFromDrawable, which renders the drawable again onto
        // its own bitmap of the same intrinsic size.
        getBitmapFromDrawable(drawable).compress(Bitmap.CompressFormat.PNG, 100, stream)
        File(dir, name).writeBytes(stream.toByteArray())
    }

    /**
     * Draws the hashed background at its intrinsic size, then draws the text's first character,
     * uppercased and horizontally centred in black, on top of it.
     */
    private fun drawBitmap(
        context: Context,
        text: String,
    ): Bitmap {
        val textLogoBackground: Drawable = getTextLogoBackground(context, text)

        val bitmap = Bitmap.createBitmap(
            textLogoBackground.intrinsicWidth,
            textLogoBackground.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        textLogoBackground.setBounds(0, 0, canvas.width, canvas.height)
        textLogoBackground.draw(canvas)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DEV_KERN_TEXT_FLAG)
        paint.color = Color.BLACK
        paint.strokeWidth = 4f
        // The glyph size follows the background width: a 96-pixel-wide background gives 48-pixel
        // text.
        paint.textSize = canvas.width * 0.5f
        paint.textAlign = Paint.Align.CENTER

        val rect = RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
        // Centres the glyph box vertically. fontMetricsInt.top is negative and bottom is positive,
        // so for a canvas 100 high with top -46 and bottom 12 the baseline is (100 + 0 - 12 + 46)
        // / 2 = 67.
        val y = (rect.bottom + rect.top - paint.fontMetricsInt.bottom - paint.fontMetricsInt.top) / 2
        canvas.drawText(text.substring(0, 1).uppercase(Locale.ROOT), rect.centerX(), y, paint)
        return bitmap
    }

    /**
     * Sums the text's UTF-8 bytes, which are signed, so non-ASCII bytes subtract. It multiplies
     * the sum by 97, takes the absolute value and reduces modulo the list size. For "ab": 97 + 98
     * = 195, 195 * 97 = 18915, 18915 % 261 = 123, which picks text_logo_maple_7. The same text
     * always gets the same background, and reduce would throw on empty text, which callers
     * prevent.
     */
    private fun getTextLogoBackground(context: Context, text: String): Drawable {
        val code =
            text.toByteArray().map { it.toInt() }.reduce { x, y -> x + y }
        val key: Int = abs(code * 97)
        val index = key % textLogoBackgrounds.size
        return AppCompatResources.getDrawable(context, textLogoBackgrounds[index])!!
    }

    /**
     * Returns <dataDir>/apk_icons and creates it on first use. A creation failure is only logged,
     * so the later file write fails with an IOException that saveApkLogo catches.
     */
    private fun getApkLogosDirectory(): File {
        val apkLogosDirectory =
            File("${IdGuardApplication.context.applicationInfo.dataDir}/apk_icons/")
        if (!apkLogosDirectory.exists()) {
            if (!apkLogosDirectory.mkdirs()) {
                // can't create a directory means it can't work
                Log.e(TAG, "Failed to prepare apk logo directory")
            }
        }
        return apkLogosDirectory
    }

    /**
     * Renders an installed package's icon to PNG bytes at its intrinsic size. getApplicationInfo
     * throws PackageManager.NameNotFoundException when the package is not installed or not visible
     * to this app.
     */
    fun loadApkLogo(packageName: String): ByteArray {
        val packageManager = IdGuardApplication.context.packageManager
        val icon = packageManager.getApplicationIcon(packageManager.getApplicationInfo(packageName, 0))
        val stream = ByteArrayOutputStream()
        getBitmapFromDrawable(icon).compress(Bitmap.CompressFormat.PNG, 60, stream)
        return stream.toByteArray()
    }

    /**
     * Stores the icon in a file named exactly after the package, with no extension, and returns
     * its absolute path. Returns null when the package is missing or the write fails; a later call
     * for the same package overwrites the file.
     */
    fun saveApkLogo(packageName: String): String? {
        return try {
            val logoFile = File(getApkLogosDirectory(), packageName)
            val stream = FileOutputStream(logoFile)
            stream.write(loadApkLogo(packageName))
            stream.close()
            logoFile.absolutePath
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "apk not found $packageName", e)
            null
        } catch (e: IOException) {
            Log.e(TAG, "Fail to save apk logo of $packageName", e)
            null
        }
    }

    /**
     * Needs a drawable with positive intrinsic width and height, because Bitmap.createBitmap
     * throws IllegalArgumentException for sizes such as the -1 that some drawables report.
     */
    private fun getBitmapFromDrawable(drawable: Drawable): Bitmap {
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        // A drawable's bounds start out empty, so without this call nothing would be drawn onto
        // the bitmap.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }

    /**
     * The `!!` throws when the backupPasswordFile template is the default one or its asset is
     * missing, so callers get either a drawable or an exception.
     */
    fun getBackupPasswordFileLogo(): Drawable {
        return loadTemplateLogo("backupPasswordFile")!!
    }

    /**
     * Same contract as getBackupPasswordFileLogo, but for the masterPasswordFile template.
     */
    fun getMasterPasswordFileLogo(): Drawable {
        return loadTemplateLogo("masterPasswordFile")!!
    }

    /**
     * Non-pro callers always get the generic card icon. Pro callers get the icon named after the
     * lowercased CardAssociation parsed from the number, falling back to the generic asset. Both
     * branches throw instead of returning null when the generic icon cannot be loaded.
     */
    fun getPaymentCardLogo(cardNumber: String, allowProLogo: Boolean): Drawable? {
        if (!allowProLogo) {
            // Goes through loadTemplateLogo, so it also throws if the "paymentCard" template is
            // the default one.
            return loadTemplateLogo("paymentCard")!!
        }
        val association = CardAssociation.parse(cardNumber)
        // loadAccountLogo bypasses the template check, so any association name that has an asset
        // under account-icons is used directly.
        return loadAccountLogo(association.name.lowercase())
            ?: loadAccountLogo("paymentCard")!!
    }
}
