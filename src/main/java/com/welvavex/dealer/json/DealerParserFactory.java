package com.welvavex.dealer.json;

import org.json.JSONObject;

/**
 * 
 * This is singleton class used to parse the corresponding JSON object to POJO
 * object, selecting the parser by the requested type.
 * 
 */
public final class DealerParserFactory {

	public static final int TYPE_DEALER = 1;
	public static final int TYPE_OTHER = 2;

	/**
	 * Created lazily by getInstance and cleared by reset. No locking is used.
	 */
	private static DealerParserFactory instance = null;

	private transient DealerJsonParser parser = null;

	private DealerParserFactory() {
		// Stops a second construction while an instance exists.
		if (instance != null) {
			throw new IllegalAccessError("use getInstance");
		}
	}

	/**
	 * 
	 * get the instance of the DealerParserFactory.
	 * 
	 * @return DealerParserFactory instance
	 */
	public static DealerParserFactory getInstance() {
		if (instance == null) {
			instance = new DealerParserFactory();
		}
		return instance;
	}

	/**
	 * Returns null for any type other than TYPE_DEALER, including TYPE_OTHER.
	 */
	public Object parse(int type, JSONObject obj) {
		Object o = null;

		switch (type) {
		case TYPE_DEALER:
			if (parser == null) {
				parser = new DealerJsonParser();
			}
			o = parser.parseDealer(obj);
			break;

		default:
			break;
		}

		return o;
	}

	/*
	 * Can be called once done with parsing all objects.
	 */
	public void reset() {
		// The next getInstance then builds a new factory, and the first TYPE_DEALER parse builds a
		// new parser.
		parser = null;
		instance = null;
	}

}
