/*
 * Kinds of template field a TemplateItem can take, from labels to images.
 */
package com.welvavex.mobile.android.templates;

public enum FieldType {
	kLabel,
	kSingleLineText,
	kMultiLineText,
	kPickList,
	kImage;
}
