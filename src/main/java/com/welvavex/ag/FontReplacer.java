/*
 * Replaces the platform's typefaces for the whole process with fonts loaded from assets, by
 * writing Typeface's private static fields through reflection. replaceFonts loads four fonts. It
 * assigns them to DEFAULT, DEFAULT_BOLD, SANS_SERIF, SERIF, MONOSPACE and the sDefaults array. On
 * API 16 and above it also stores a style-indexed set in the sTypefaceCache map under the bold,
 * italic and bold-italic keys. replaceSerifFont swaps only SERIF. The fields are static, so only
 * typefaces looked up after the call see the new fonts.
 */
package com.welvavex.ag;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.LongSparseArray;
import android.util.SparseArray;

import java.lang.reflect.Field;

public class FontReplacer {
    /**
     * These name fields inside android.graphics.Typeface. getDeclaredField throws
     * NoSuchFieldException on any platform build that lacks one of them.
     */
    private static final String TYPEFACE_CACHE_FIELD = "sTypefaceCache";
    private static final String MONOSPACE_FIELD = "MONOSPACE";
    private static final String SERIF_FIELD = "SERIF";
    private static final String SANS_SERIF_FIELD = "SANS_SERIF";
    private static final String DEFAULTS_FIELD = "sDefaults";
    private static final String DEFAULT_BOLD_FIELD = "DEFAULT_BOLD";
    private static final String DEFAULT_FIELD = "DEFAULT";

    /**
     * Same values as Typeface.NORMAL, BOLD, ITALIC and BOLD_ITALIC (0 to 3). The array written to
     * sDefaults follows the same order.
     */
    private static final int STYLE_NORMAL = 0;
    private static final int STYLE_BOLD = 1;
    private static final int STYLE_ITALIC = 2;
    private static final int STYLE_BOLD_ITALIC = 3;

    public void replaceFonts(Context context, String regularFontPath, String boldFontPath, String italicFontPath, String boldItalicPath)
            throws NoSuchFieldException, IllegalAccessException {

        // The fonts are loaded outside the try, so a bad asset path throws to the caller before
        // any field changes.
        Typeface boldFont = Typeface.createFromAsset(context.getAssets(), boldFontPath);
        Typeface italicFont = Typeface.createFromAsset(context.getAssets(), italicFontPath);
        Typeface boldItalicFont = Typeface.createFromAsset(context.getAssets(), boldItalicPath);
        Typeface regularFont = Typeface.createFromAsset(context.getAssets(), regularFontPath);

        // Failures from here on are caught and not rethrown. Fields written before a failure keep
        // the new fonts, and later ones keep the old ones.
        try {
            setSystemTypefaces(regularFont, boldFont, italicFont, boldItalicFont);

            // Cache entries are written only from API 16, and then under three style keys. The
            // normal style key 0 is never written.
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                cacheBoldTypeface(regularFont, boldFont, italicFont, boldItalicFont);
                cacheItalicTypeface(regularFont, boldFont, italicFont, boldItalicFont);
                cacheBoldItalicTypeface(regularFont, boldFont, italicFont, boldItalicFont);
            }

        }catch (NoSuchFieldException nsfe){

        }catch (IllegalAccessException iae){

        }catch (Throwable th){

        }

    }

    /**
     * Fields are written one by one in this order. A missing field stops the sequence partway,
     * leaving the earlier fields already replaced.
     */
    private void setSystemTypefaces(Typeface regularFont, Typeface boldFont, Typeface italicFont, Typeface boldItalicFont) throws NoSuchFieldException, IllegalAccessException {
        Field defaultField = Typeface.class.getDeclaredField(DEFAULT_FIELD);
        defaultField.setAccessible(true);
        defaultField.set(null, regularFont);

        Field defaultBoldField = Typeface.class.getDeclaredField(DEFAULT_BOLD_FIELD);
        defaultBoldField.setAccessible(true);
        defaultBoldField.set(null, boldFont);

        Field defaultsField = Typeface.class.getDeclaredField(DEFAULTS_FIELD);
        defaultsField.setAccessible(true);
        // The index is the style key: 0 regular, 1 bold, 2 italic, 3 bold italic.
        defaultsField.set(null, new Typeface[]{regularFont, boldFont, italicFont, boldItalicFont});

        Field sansSerifField = Typeface.class.getDeclaredField(SANS_SERIF_FIELD);
        sansSerifField.setAccessible(true);
        // Sans-serif, serif and monospace all point to the regular font, so every default family
        // resolves to the same face.
        sansSerifField.set(null, regularFont);

        Field serifField = Typeface.class.getDeclaredField(SERIF_FIELD);
        serifField.setAccessible(true);
        serifField.set(null, regularFont);

        Field monospaceField = Typeface.class.getDeclaredField(MONOSPACE_FIELD);
        monospaceField.setAccessible(true);
        monospaceField.set(null, regularFont);
    }

    private void cacheBoldTypeface(Typeface regularFont, Typeface boldFont, Typeface italicFont, Typeface boldItalicFont)
            throws NoSuchFieldException, IllegalAccessException {
        cacheTypeface(regularFont, boldFont, italicFont, boldItalicFont, STYLE_BOLD);
    }

    private void cacheItalicTypeface(Typeface regularFont, Typeface boldFont, Typeface italicFont, Typeface boldItalicFont)
            throws NoSuchFieldException, IllegalAccessException {
        cacheTypeface(regularFont, boldFont, italicFont, boldItalicFont, STYLE_ITALIC);
    }

    private void cacheBoldItalicTypeface(Typeface regularFont, Typeface boldFont, Typeface italicFont, Typeface boldItalicFont)
            throws NoSuchFieldException, IllegalAccessException {
        cacheTypeface(regularFont, boldFont, italicFont, boldItalicFont, STYLE_BOLD_ITALIC);
    }

    /**
     * Builds a new style-to-font map holding all four fonts and stores it in the cache under the
     * given style key. Each of the three calls creates a separate map with the same entries.
     */
    private void cacheTypeface(Typeface regularFont, Typeface boldFont, Typeface italicFont, Typeface boldItalicFont, int style)
    throws NoSuchFieldException, IllegalAccessException {
        Field typefaceCacheField = Typeface.class.getDeclaredField(TYPEFACE_CACHE_FIELD);
        typefaceCacheField.setAccessible(true);

        SparseArray<Typeface> typefaces = new SparseArray<Typeface>(4);
        typefaces.put(STYLE_NORMAL, regularFont);
        typefaces.put(STYLE_BOLD, boldFont);
        typefaces.put(STYLE_ITALIC, italicFont);
        typefaces.put(STYLE_BOLD_ITALIC, boldItalicFont);

        // Above KitKat the cache field is read as a LongSparseArray, and on KitKat and below as a
        // SparseArray. The int style is widened to long for the LongSparseArray key.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
            @SuppressWarnings("unchecked")
            LongSparseArray<SparseArray<Typeface>> cachedTypeface = (LongSparseArray<SparseArray<Typeface>>) typefaceCacheField.get(null);
            if (cachedTypeface == null) {
                cachedTypeface = new LongSparseArray<SparseArray<Typeface>> (3);
            }
            cachedTypeface.put(style, typefaces);
            // The write-back matters only when a new cache was created; an existing cache was
            // already changed in place by put.
            typefaceCacheField.set(null, cachedTypeface);
        }else{
            @SuppressWarnings("unchecked")
            SparseArray<SparseArray<Typeface>> cachedTypeface = (SparseArray<SparseArray<Typeface>>) typefaceCacheField.get(null);
            if (cachedTypeface == null) {
                cachedTypeface = new SparseArray<SparseArray<Typeface>>(3);
            }
            cachedTypeface.put(style, typefaces);
            typefaceCacheField.set(null, cachedTypeface);
        }
    }

    /**
     * Unlike replaceFonts, this lets reflection exceptions reach the caller. It changes only SERIF
     * and leaves the cache alone.
     */
    public void replaceSerifFont(Context context, String fontPath) throws NoSuchFieldException, IllegalAccessException {
            Typeface regularFont = Typeface.createFromAsset(context.getAssets(), fontPath);
            Field serifField = Typeface.class.getDeclaredField(SERIF_FIELD);
            serifField.setAccessible(true);
            serifField.set(null, regularFont);
    }
}
