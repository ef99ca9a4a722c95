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
);
