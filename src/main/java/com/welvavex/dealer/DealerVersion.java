package com.welvavex.dealer;

/**
 * One reseller entry of the dealer version JSON: the data version of a product's dealer list and
 * where to download it (its update time, file name and type are not used).
 */
public class DealerVersion {
	private final String fullPath;
	private final int version;

	public DealerVersion(String updatedUTC, String fullPath, int version, String fileName, String type) {
		this.fullPath = fullPath;
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	public String getFullPath() {
		return fullPath;
	}
}
