/*
 * Reads a template XML stream with a pull parser and turns grid, label, list, text and image
 * elements into TemplateItem entries, appended to the caller's vector in document order. The
 * constructor binds the parser to the stream as UTF-8. parseTemplate then walks the events once
 * and consumes the stream, so each instance parses a single document. The first attribute of the
 * XUI element goes to TemplateManager.message. The template and layout elements, end tags and text
 * are only logged.
 */
package com.welvavex.mobile.android.templates;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import com.welvavex.agmantra.dbutil.DbLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TemplateXmlParser {
	/**
	 * Created and bound to the input in the constructor, then advanced by parseTemplate; it cannot
	 * be rewound.
	 */
	protected XmlPullParser parser;
	/**
	 * Holds the most recent text event; it is never used to build items.
	 */
	String text;
	String TAG = "Template XML Parser";

	public TemplateXmlParser(InputStream xmlIs) throws Exception {
		XmlPullParserFactory factory = null;
		try {
			factory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}
		factory.setNamespaceAware(true);
		try {
			parser = factory.newPullParser();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}
		try {
			parser.setInput(xmlIs, "UTF-8");
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when the XUI element has no attributes or when the parser throws; otherwise
	 * returns true after reaching END_DOCUMENT. Items added before a failure stay in the vector.
	 */
	public boolean parseTemplate(Vector<TemplateItem> vector) {
		int eventType = -1;
		boolean bRet = true;
		try {
			eventType = parser.getEventType();
		} catch (XmlPullParserException e2) {
			e2.printStackTrace();
			return false;
		}
		while (eventType != XmlPullParser.END_DOCUMENT) {
			try {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					DbLog.log(TAG, "START_DOCUMENT : started - parsing");
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// The first attribute is taken by index, whatever its name. The template and
					// layout elements are accepted but produce no item.
					if (name.equals("XUI")) {
						if (parser.getAttributeCount() < 1)
							return false;
						TemplateManager.message = parser
								.getAttributeValue(0);
					} else if (name.equals("template")
							|| name.equals("layout")) {
					} else if (name.equals("grid")) {
						// The grid entry holds only the tag "grid" and its size. Integer.parseInt
						// throws NumberFormatException on a missing or non-numeric width or
						// height, and the catch blocks below do not handle that exception.
						TemplateItem xuiItem = new TemplateItem();
						xuiItem.setTag("grid");
						String strWidth = parser.getAttributeValue(null,
								"width");
						xuiItem.setWidth(Integer.parseInt(strWidth));
						String strHeight = parser.getAttributeValue(null,
								"height");
						xuiItem.setHeight(Integer.parseInt(strHeight));
						vector.add(xuiItem);
					} else if (name.equals("label")) {
						TemplateItem xuiItem = new TemplateItem();
						xuiItem.setTag(parser.getAttributeValue(null,
								"attr_tag"));
						xuiItem.setType(FieldType.kLabel);
						xuiItem.setDefaultValue(parser.getAttributeValue(null,
								"def_text"));
						xuiItem.setEditable(false);
						vector.add(xuiItem);
					} else if (name.equals("list")) {
						// Only the default choice comes from def_item; the choice list itself
						// stays empty here.
						TemplateItem xuiItem = new TemplateItem();
						xuiItem.setTag(parser.getAttributeValue(null,
								"attr_tag"));
						xuiItem.setType(FieldType.kPickList);
						xuiItem.setDefaultValue(parser.getAttributeValue(null,
								"def_item"));
						xuiItem.setEditable(false);
						vector.add(xuiItem);
					} else if (name.equals("text")) {
						TemplateItem xuiItem = new TemplateItem();
						xuiItem.setTag(parser.getAttributeValue(null,
								"attr_tag"));
						// Only the exact value "yes" gives a multi-line field, and any other value
						// gives a single line. The attribute must be present, because equals is
						// called on it.
						if (parser.getAttributeValue(null, "isMultiLine")
								.equals("yes"))
							xuiItem.setType(FieldType.kMultiLineText);
						else
							xuiItem.setType(FieldType.kSingleLineText);
						xuiItem.setDefaultValue(parser.getAttributeValue(null,
								"def_text"));
						xuiItem.setEditable(true);
						vector.add(xuiItem);
					} else if (name.equals("image")) {
						// Image fields take their source from src_uri and get no default text.
						TemplateItem xuiItem = new TemplateItem();
						xuiItem.setTag(parser.getAttributeValue(null,
								"attr_tag"));
						xuiItem.setType(FieldType.kImage);
						xuiItem.setImageUri(parser.getAttributeValue(null,
								"src_uri"));
						xuiItem.setEditable(true);
						vector.add(xuiItem);
					}
					DbLog.log(TAG, "START_TAG : " + parser.getName());
					break;
				case XmlPullParser.END_TAG:
					DbLog.log(TAG, "END_TAG : " + parser.getName());
					break;
				case XmlPullParser.TEXT:
					text = parser.getText();
					DbLog.log(TAG, "TEXT : value = " + text);
					break;
				}
				// Advancing only after an event is handled means the END_DOCUMENT check in the
				// while loop sees each new event.
				eventType = parser.next();
			} catch (XmlPullParserException e) {
				// Marks the result as failed and stops parsing.
				e.printStackTrace();
				bRet = false;
				break;
			} catch (IOException e1) {
				e1.printStackTrace();
				// An I/O failure on the stream ends parsing the same way as a parse error.
				bRet = false;
				break;
			}
		}
		DbLog.log(TAG, "END_DOCUMENT : finished - parsing");
		DbLog.log(TAG, "Function : returned" + Boolean.toString(bRet));
		return bRet;
	}

}
