package tech.lorvovio.android.id_guard.editor

import tech.lorvovio.android.id_guard.model.AttachmentInfo

public val AttachmentInfo.isLogoAttachment: Boolean
    get()
    {
        // An attachment counts as the logo only when its name matches the localized form of the
        // logo name.
        return name == LogoAttachmentView.logoAttachmentName.localized
    }
