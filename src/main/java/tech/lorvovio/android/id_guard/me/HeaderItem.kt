/*
 * MeItem subtype for rows the help list does not open; HelpActivity uses one as a spacer.
 */
package tech.lorvovio.android.id_guard.me

class HeaderItem(content: Int) : MeItem(content)
