package com.zalveza.kommas.helper

import android.content.Context
import android.graphics.Typeface

/**
 * Loads font files from the app assets. setDefaultFont uses reflection to write one into a static
 * Typeface field named by the caller, and typeFaceFont returns one of two bundled fonts.
 */
object FontsOverrideHelper {
    fun setDefaultFont(
        context: Context,
        staticTypefaceFieldName: String, fontAssetName: String
    ) {
        val regular = Typeface.createFromAsset(context.assets, fontAssetName)
        try {
            // Errors from a missing field or a denied access are only printed, so the default font
            // stays as it was.
            val staticField = Typeface::class.java
                .getDeclaredField(staticTypefaceFieldName)
            staticField.isAccessible = true
            // The field is static, so null is passed as the receiver.
            staticField[null] = regular
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * A number of 1 gives DINCondensedBold. Every other value gives HelveticaNeueLight. Each call
     * creates a new Typeface from the asset.
     */
    fun typeFaceFont(context: Context, number: Int): Typeface {
        var typeface: Typeface

        if (number == 1) {
            typeface =  Typeface.createFromAsset(context.assets, "fonts/DINCondensedBold.ttf")
        } else {
            typeface = Typeface.createFromAsset(context.assets, "fonts/HelveticaNeueLight.ttf")
        }

        return typeface
    }

}
