package com.dorrevex.secureaplus.custom;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the app's four fonts from assets/fonts the first time each one is asked for and keeps it.
 */
class TypefaceFactory {

    private final Context context;
    private Typeface regular, light, medium, bold;

    TypefaceFactory(Context context) {
        this.context = context;
    }

    private Typeface load(String name) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
    }

    Typeface getRegular() {
        if (regular == null) regular = load("Regular");
        return regular;
    }

    Typeface getLight() {
        if (light == null) light = load("Light");
        return light;
    }

    Typeface getMedium() {
        if (medium == null) medium = load("Medium");
        return medium;
    }

    Typeface getBold() {
        if (bold == null) bold = load("Bold");
        return bold;
    }
}
