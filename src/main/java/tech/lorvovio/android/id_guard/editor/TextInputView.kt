/*
 * Editor row for text that can be shown in groups of textGroupSize characters. Grouping adds only
 * spans that draw a space after each group, so the stored text never contains the spaces. Every
 * edit reports user interaction to the hosting activity, rebuilds the spans, and passes the text
 * to onValueChanged when editing is enabled.
 */
package tech.lorvovio.android.id_guard.editor

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ReplacementSpan

import tech.lorvovio.android.id_guard.R

/**
 * 支持群组类型的TextInputView.
 *
 * @property onValueChanged ((String) -> Unit)?
 */
open class TextInputView(context: Context) : EditorItemView(context, R.layout.editor_textinput_view) {
	var onValueChanged: ((text: String) -> Unit)? = null

	/**
	 * Setting 0 or less leaves any existing spans in place. A positive value needs both layouts'
	 * edit texts to exist, or !! throws.
	 */
	var textGroupSize: Int = 0
		set(value) {
			field = value

			if (value > 0) {
				addSpans(textInputLayout?.editText?.text!!)
				addSpans(textViewLayout?.editText?.text!!)
			}
		}

	init {
		editText!!.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
			}

			override fun afterTextChanged(editable: Editable?) {
				val activity = context as? Activity
				activity?.onUserInteraction()

				if (textGroupSize > 0) {
					// 去除旧有的所有Span。
					editable?.getSpans(0, editable.length, GroupSpan::class.java)?.forEach {
						editable.removeSpan(it)
					}
					// 添加新的Span。
					editable?.run { addSpans(this) }
				}

				// Spans and the interaction report are still applied while not editable; only the
				// callback is skipped.
				if (!isEditEnabled) return

				onValueChanged?.invoke(editable.toString())
			}
		})
	}

	private fun addSpans(editable: Editable) {
		var i = 1
		// Example: size 4 and length 10 put spans on chars 3 and 7. The strict < leaves no
		// trailing gap when the length is a multiple of the size.
		while (i * textGroupSize < editable.length) {
			val index = i * textGroupSize
			editable.setSpan(GroupSpan(), index - 1, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
			i++
		}
	}

	/**
	 * setText fires afterTextChanged, so onValueChanged may run here as well.
	 */
	fun setValue(value: String) {
		field.value = value
		textInputLayout?.editText?.setText(value)
		textViewLayout?.editText?.setText(value)
	}

	class GroupSpan : ReplacementSpan() {
		/**
		 * Widens the character by one space width, which creates the visual gap.
		 */
		override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
			return (paint.measureText(text, start, end) + paint.measureText(" ", 0, 1)).toInt()
		}

		override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
			canvas.drawText(text.subSequence(start, end).toString() + " ", x, y.toFloat(), paint)
		}
	}
}
