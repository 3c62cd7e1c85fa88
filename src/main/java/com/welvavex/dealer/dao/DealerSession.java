/*
 * Holds one DealerDao per session, built from a private copy of the schema's DaoConfig, so each
 * session keeps its own identity scope of cached DealerInfo objects.
 */
package com.welvavex.dealer.dao;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import com.welvavex.dealer.model.DealerInfo;

/**
 * 
 * DataBase Session created for Dealer Schema.
 * 
 */
public class DealerSession extends AbstractDaoSession {

	private final DaoConfig config;
	private final DealerDao dealerDao;

	public DealerSession(SQLiteDatabase db, IdentityScopeType type,
			Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> types) {
		super(db);

		// Cloning before initIdentityScope leaves the shared config in the map untouched; the map
		// must contain DealerDao, which DealerSchema registers.
		config = types.get(DealerDao.class).clone();
		config.initIdentityScope(type);

		dealerDao = new DealerDao(config, this);
		registerDao(DealerInfo.class, dealerDao);

	}

	public void clearIdentityScope() {
		config.getIdentityScope().clear();
	}

	public DealerDao getDealerDao() {
		return dealerDao;
	}

}
