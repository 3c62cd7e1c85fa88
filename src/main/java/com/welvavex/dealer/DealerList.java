/*
 * Holds the dealers parsed from one download; JsonDownloader builds it with the sized constructor
 * and fills the list, and DealerManager reads it back through getDealers.
 */
package com.welvavex.dealer;

import java.util.ArrayList;
import java.util.List;

import com.welvavex.dealer.model.DealerInfo;

//List of dealers for same url
public class DealerList {
	private transient List<DealerInfo> dealers = null;

	public DealerList()
	{
		
	}
	public DealerList(int size) {
		dealers = new ArrayList<DealerInfo>(size);
	}

	public DealerList(List<DealerInfo> dealers) {
		this.dealers = dealers;
	}

	public List<DealerInfo> getDealers() {
		return this.dealers;
	}

	public void addDealer(DealerInfo d) {
		if (d != null) {
			this.dealers.add(d);
		}
	}
}
