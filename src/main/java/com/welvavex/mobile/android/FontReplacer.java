/*
 * Replaces the platform's built-in typefaces with fonts loaded from app assets by writing private
 * static fields of Typeface through reflection. replaceFonts loads four style variants and passes
 * them to replaceDefaultTypefaces. On Jelly Bean and later it also passes them to three wrappers,
 * each of which stores a style map in the typeface cache through replaceTypefaceCache.
 * replaceSerifFont overrides only SERIF; because replaceFonts sets SERIF to the regular font,
 * replaceSerifFont has to run after replaceFonts for its font to stay.
 */
package com.welvavex.mobile.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.LongSparseArray;
import android.util.SparseArray;

import java.lang.reflect.Field;

public class FontReplacer
{
    /**
     * Names of private members of Typeface, looked up with getDeclaredField; a platform build that
     * lacks one of them raises NoSuchFieldException.
     */
    private static final String TYPEFACE_CACHE_FIELD = "sTypefaceCache";
    private static final String MONOSPACE_FIELD = "MONOSPACE";
    private static final String SERIF_FIELD = "SERIF";
    private static final String SANS_SERIF_FIELD = "SANS_SERIF";
    private static final String DEFAULTS_FIELD = "sDefaults";
    private static final String DEFAULT_BOLD_FIELD = "DEFAULT_BOLD";
    private static final String DEFAULT_FIELD = "DEFAULT";

    /**
     * These match Typeface.NORMAL, BOLD, ITALIC and BOLD_ITALIC (0 to 3) and serve both as inner
     * map keys and as sDefaults array positions.
     */
    private static final int STYLE_NORMAL = 0;
    private static final int STYLE_BOLD = 1;
    private static final int STYLE_ITALIC = 2;
    private static final int STYLE_BOLD_ITALIC = 3;
    
    public FontReplacer() 
    {
	}
    
    /**
     * All four assets are loaded before any field is written, so an error from createFromAsset
     * reaches the caller with Typeface untouched. Reflection errors after that point are
     * swallowed, even though the signature still declares them.
     */
    public void replaceFonts(final Context context, 
    						String normalFontPath, 
    						String boldFontPath, 
    						String italicFontPath,
    						String boldItalicFontPath
    						) throws NoSuchFieldException, IllegalAccessException 
    {
        final Typeface boldFont = Typeface.createFromAsset(context.getAssets(), boldFontPath);
        final Typeface italicFont = Typeface.createFromAsset(context.getAssets(), italicFontPath);
        final Typeface boldItalicFont = Typeface.createFromAsset(context.getAssets(), boldItalicFontPath);
        final Typeface regularFont = Typeface.createFromAsset(context.getAssets(), normalFontPath);
        
		try
		{
			// Defaults go first. If a field write throws, the remaining writes and all cache
			// updates are skipped, and the fields already replaced stay replaced.
			replaceDefaultTypefaces(regularFont, boldFont, italicFont, boldItalicFont);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
			{
			    applyBoldCache(regularFont, boldFont, italicFont, boldItalicFont);
			    applyItalicCache(regularFont, boldFont, italicFont, boldItalicFont);
			    applyBoldItalicCache(regularFont, boldFont, italicFont, boldItalicFont);
			}			
		}
        catch (NoSuchFieldException e) {
            // ignore, minimal result
        }
        catch (IllegalAccessException e) {
            // ignore, minimal result
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Every field is static, so set(null, ...) changes it for the whole process. SANS_SERIF, SERIF
     * and MONOSPACE all receive the regular font, so every family renders alike.
     */
    @SuppressWarnings("unchecked")
	private void replaceDefaultTypefaces(Typeface normalFont, Typeface boldFont, Typeface italicFont, Typeface boldItalicFont) throws NoSuchFieldException, IllegalAccessException 
    {
    	Field defaultField = Typeface.class.getDeclaredField(DEFAULT_FIELD);
        defaultField.setAccessible(true);
        defaultField.set(null, normalFont);
        
        defaultField = Typeface.class.getDeclaredField(DEFAULT_BOLD_FIELD);
        defaultField.setAccessible(true);
        defaultField.set(null, boldFont);
        
        final Field defaultsField = Typeface.class.getDeclaredField(DEFAULTS_FIELD);
        defaultsField.setAccessible(true);
        // The array index is the style number: 0 regular, 1 bold, 2 italic, 3 bold-italic.
        defaultsField.set(null, new Typeface[] { normalFont, boldFont, italicFont, boldItalicFont });
        
        final Field sansField = Typeface.class.getDeclaredField(SANS_SERIF_FIELD);
        sansField.setAccessible(true);
        sansField.set(null, normalFont);
        
        final Field serifField = Typeface.class.getDeclaredField(SERIF_FIELD);
        serifField.setAccessible(true);
        serifField.set(null, normalFont);

        final Field monospaceField = Typeface.class.getDeclaredField(MONOSPACE_FIELD);
        monospaceField.setAccessible(true);
        monospaceField.set(null, normalFont);
    }
    
    @SuppressLint("NewApi")
	private void applyBoldCache(Typeface normalFont, Typeface boldFont, Typeface italicFont, Typeface boldItalicFont) throws NoSuchFieldException, IllegalAccessException 
    {
    	replaceTypefaceCache(normalFont, boldFont, italicFont, boldItalicFont, STYLE_BOLD);
    }
    
    private void applyItalicCache(Typeface normalFont, Typeface boldFont, Typeface italicFont, Typeface boldItalicFont) throws NoSuchFieldException, IllegalAccessException 
    {
    	replaceTypefaceCache(normalFont, boldFont, italicFont, boldItalicFont, STYLE_ITALIC);
    }
    
    private void applyBoldItalicCache(Typeface normalFont, Typeface boldFont, Typeface italicFont, Typeface boldItalicFont) throws NoSuchFieldException, IllegalAccessException 
    {
    	replaceTypefaceCache(normalFont, boldFont, italicFont, boldItalicFont, STYLE_BOLD_ITALIC);
    }
    
    /**
     * Reads the current cache and adds one entry under style holding all four variants, so earlier
     * entries survive. For example, after applyBoldCache and then applyItalicCache, keys 1 and 2
     * each map to their own identical four-entry map.
     */
    @SuppressLint("NewApi")
	private void replaceTypefaceCache(Typeface normalFont, Typeface boldFont, Typeface italicFont, Typeface boldItalicFont, int style) throws NoSuchFieldException, IllegalAccessException 
    {        
        final Field cachedTypefacesField = Typeface.class.getDeclaredField(TYPEFACE_CACHE_FIELD);
        cachedTypefacesField.setAccessible(true);
        
        SparseArray<Typeface> styleMap = new SparseArray<Typeface>(4);
        styleMap.put(STYLE_NORMAL, normalFont);
        styleMap.put(STYLE_BOLD, boldFont);
        styleMap.put(STYLE_ITALIC, italicFont);
        styleMap.put(STYLE_BOLD_ITALIC, boldItalicFont);
        
        // API 20 changes the cache object to a 64-bit safe map
        if (Build.VERSION.SDK_INT > 19) {
            // The int style is widened to a long key. If the field holds another type, the cast
            // throws ClassCastException, which replaceFonts catches as a Throwable.
            LongSparseArray<SparseArray<Typeface>> cachedTypefaces = (LongSparseArray<SparseArray<Typeface>>) cachedTypefacesField.get(null);
            // A null cache is replaced by a new map, which reaches Typeface only through the set
            // call below; for an existing map, that call stores the same object again.
            if (cachedTypefaces == null) cachedTypefaces = new LongSparseArray<SparseArray<Typeface>>(3);
            cachedTypefaces.put(style, styleMap);
            cachedTypefacesField.set(null, cachedTypefaces);     	
        } else {
        	SparseArray<SparseArray<Typeface>> sTypefaceCache = (SparseArray<SparseArray<Typeface>>) cachedTypefacesField.get(null);
            if (sTypefaceCache == null) sTypefaceCache = new SparseArray<SparseArray<Typeface>>(3);
            sTypefaceCache.put(style, styleMap);
            cachedTypefacesField.set(null, sTypefaceCache); 
         }    
    }
    
    /**
     * Unlike replaceFonts, this method has no catch, so both asset and reflection errors reach the
     * caller.
     */
    public void replaceSerifFont(final Context context, 
			String serifFontPath) throws NoSuchFieldException, IllegalAccessException
	{
		final Typeface serifFont = Typeface.createFromAsset(context.getAssets(), serifFontPath);
		Field serifField = Typeface.class.getDeclaredField(SERIF_FIELD);
        serifField.setAccessible(true);
        serifField.set(null, serifFont);
	}
}
