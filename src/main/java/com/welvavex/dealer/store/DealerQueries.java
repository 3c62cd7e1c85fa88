package com.welvavex.dealer.store;

import de.greenrobot.dao.query.QueryBuilder;

import com.welvavex.dealer.dao.DealerDao;
import com.welvavex.dealer.model.DealerInfo;

import java.util.List;

/**
 * Stateless query helpers. Every method here returns null when the DAO is null, except
 * toggleFavorite.
 */
public class DealerQueries {
	protected QueryBuilder<DealerInfo> buildDealerQuery(final DealerDao dao) {
		if (dao == null) {
			return null;
		}
		QueryBuilder<DealerInfo> query = dao.queryBuilder();
		return query;
	}
	
	protected DealerInfo findDealerById(final DealerDao dao, long dealerId) {
		if (dao == null) {
			return null;
		}
		return dao.load(dealerId);
	}
	
	/**
	 * search dealers by keyword
	 * @param dao data access object for the dealer table of the database
	 * @param keyword part of the name or exact name of the dealer to search
	 * @param onlyUseFavorite true to restrict the search to favorites
	 * @return matched dealers
	 */
	protected List<DealerInfo> searchDealers(final DealerDao dao, String keyword, boolean onlyUseFavorite) {
		if (dao == null || dao == null) {
			return null;
		}
		// result stays null when neither filter applies, that is, favorites are not restricted and
		// the keyword is null or blank. When both apply, the name condition is added to the
		// favorites one, so the second fetch must match both.
		List<DealerInfo> result = null;
		final QueryBuilder<DealerInfo> q = dao.queryBuilder();
		if(onlyUseFavorite){
			q.where(DealerDao.Properties.isFavorite.eq(onlyUseFavorite));	
			result = q.list();
		}
		if(keyword != null && keyword.trim().length() != 0){
			// The keyword is wrapped in % wildcards but not trimmed, so leading or trailing spaces
			// stay in the pattern.
			q.where(DealerDao.Properties.name.like("%"+keyword+"%"));	
			result = q.list();
		}
		return result;
	}
	
	protected List<DealerInfo> listFavorites(final DealerDao dao) {
		if (dao == null || dao == null) {
			return null;
		}

		final QueryBuilder<DealerInfo> q = dao.queryBuilder();
		q.where(DealerDao.Properties.isFavorite.eq(true));
		List<DealerInfo> result = q.list();
		
		return result;
	}
	
	/**
	 * toggle favorite for the item
	 * @param rowid id of the dealer
	 * @param dao data access object for the dealer table of the database
	 * @return true if the item has been added for favorite, false if removed from favorites
	 */
	protected boolean toggleFavorite(long rowid, final DealerDao dao) {
		// Any flag that is not true, including null, becomes favorite. If no dealer has rowid,
		// nothing is written and true is still returned.
		boolean result = true;
		DealerInfo dealer = dao.load(rowid);
		if(dealer != null && dealer.getFavorite()!=null && dealer.getFavorite()){
			result = false;
		}
		if (dealer != null) {
			dealer.setFavorite(result);
			dao.update(dealer);
		}
		return result;
	}
	
	/**
	 * @param dao data access object for the dealer table of the database
	 * @return all dealers available in local DB
	 */
	protected List<DealerInfo> listAllDealers(final DealerDao dao) {
		if (dao == null) {
			return null;
		}
		return buildDealerQuery(dao).list();
	}

}
