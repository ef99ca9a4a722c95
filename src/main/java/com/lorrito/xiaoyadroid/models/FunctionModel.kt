package com.lorrito.xiaoyadroid.models

import com.lorrito.xiaoyadroid.data.FunctionData

/**
 * accentColor, showArrow and debug have defaults, so callers may omit them.
 */
data class FunctionModel(
    var type: FunctionData.Type,
    val section: String,
    var title: String,
    var description: String,
    val isNeedLogin: Boolean,
    var accentColor: Boolean = false,
    var showArrow: Boolean = true,
    val debug: Boolean = false
) {
    /**
     * FunctionData's form: isLink is what the list reads as isNeedLogin, and a new or hot row is
     * shown in the accent colour.
     */
    constructor(type: FunctionData.Type, category: String, name: String, description: String,
                isLink: Boolean, isNew: Boolean = false, isHot: Boolean = false) :
            this(type = type, section = category, title = name, description = description,
                    isNeedLogin = isLink, accentColor = isNew || isHot)
}
