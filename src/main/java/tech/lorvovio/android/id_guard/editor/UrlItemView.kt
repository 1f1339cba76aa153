/*
 * Editor row for URLs, adding only its layout to EditorItemView.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.Context

import tech.lorvovio.android.id_guard.R

class UrlItemView(context: Context) : EditorItemView(context, R.layout.editor_url_view)
