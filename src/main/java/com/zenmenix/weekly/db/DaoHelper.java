/*
 * Generic data-access wrapper over OrmLite's Dao for one entity class; each method fetches the Dao
 * for entityClass from the shared CenturyDatabaseHelper and runs one create, update, query or
 * delete. Every public method calls ensureOpen first, so a helper closed elsewhere is swapped for
 * an open one. SQL errors are logged and turned into fallback results instead of being thrown:
 * false, -1, null or an empty list. A query caller therefore sees the same empty list for no
 * matches and for a failure. Map filters are equality tests joined by AND (applyAndWhere) or OR
 * (applyOrWhere), and offset and limit treat 0 as unset.
 */
package com.zenmenix.weekly.db;

import com.zenmenix.weekly.utils.LogUtil;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DaoHelper<T> {

	/**
	 * Entity type whose Dao every method asks the helper for.
	 */
	private Class<T> entityClass;
	/**
	 * Replaced by ensureOpen when it is null or has been closed.
	 */
	private CenturyDatabaseHelper helper;

	private static final String TAG = "DbHelper";
	public DaoHelper(Class<T> entityClass) {
		this.entityClass = entityClass;
		this.helper = CenturyDatabaseHelper.getInstance();
	}

	/**
	 * Leaves an open helper alone; otherwise getInstance supplies the cached one or builds a fresh
	 * one.
	 */
	private void ensureOpen() {
		if (helper != null && helper.isOpen()) {
			return;
		}

		helper = CenturyDatabaseHelper.getInstance();
	}

	/**
	 * Each map entry is a column name and the value it must equal. All matching rows are loaded
	 * only to test whether there is at least one.
	 */
	public boolean exists(Map<String, Object> conditions) {
		try {
			ensureOpen();

			Dao<T, Integer> dao = helper.getDao(entityClass);
			List<T> list = dao.queryForFieldValues(conditions);
			if (list.size() > 0) {
				return true;
			}
		} catch (SQLException e) {
			LogUtil.e(TAG, "exists", e); 
		}
		return false;
	}

	public void save(T object) {
		try {
			ensureOpen();

			Dao<T, Integer> dao = helper.getDao(entityClass);
			// Inserts when no row has the object's id, otherwise updates that row.
			dao.createOrUpdate(object);
		} catch (SQLException e) {
			LogUtil.e(TAG, "createOrUpdate", e);
		}
	}

	/**
	 * Writes the whole list in one transaction; a null or empty list does nothing. The savepoint
	 * is named after the current time in milliseconds.
	 */
	public void saveAll(List<T> list) {
		
		Dao<T, Integer> dao = null;
		Savepoint saveTransaction = null;
		try {
			ensureOpen();
			dao = helper.getDao(entityClass);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		String savepointName = String.valueOf(System.currentTimeMillis());
		if (null != list) {
			if (list.size() > 0) {
				// Read-write connection over the helper's writable database, so the Dao's
				// transaction calls all act on the same SQLite session.
				AndroidDatabaseConnection connection = new AndroidDatabaseConnection(
						helper.getWritableDatabase(), true);
				try {
					// With autocommit off, every createOrUpdate joins one transaction that becomes
					// durable only after both commits below.
					dao.setAutoCommit(connection, false);
					saveTransaction = connection.setSavePoint(savepointName);
					for (T object : list) {
						dao.createOrUpdate(object);
					}
					dao.commit(connection);
					connection.commit(saveTransaction);
				} catch (Exception e) {
					// Rolls back to the savepoint, then the whole transaction, to undo the batch.
					// An error during rollback is printed and otherwise ignored.
					try {
						connection.rollback(saveTransaction);
						connection.rollback(null);
					} catch (Exception e1) {

						e1.printStackTrace();
					}

					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sets each datas column to its value on rows where idKey equals idValue. For example, datas
	 * {"state": 2}, idKey "id" and idValue 5 updates state on the row with id 5. Returns the
	 * number of changed rows, or -1 on error.
	 */
	public int updateWhere(Map<String, Object> datas, String idKey, Object idValue) {
		try {
			ensureOpen();

			Dao<T, Integer> dao = helper.getDao(entityClass);
			UpdateBuilder<T, Integer> ub = dao.updateBuilder();
			Iterator<String> iterator = datas.keySet().iterator();
			ub.where().eq(idKey, idValue);
			while (iterator.hasNext()) {
				String key = iterator.next();
				Object value = datas.get(key);
				ub.updateColumnValue(key, value);
			}
			return ub.update();
		} catch (SQLException e) {
			LogUtil.e(TAG, "update", e);
		}
		return -1;
	}

	/**
	 * Updates the row matching the object's id from all of its fields; the result is the
	 * changed-row count, or -1 on error.
	 */
	public int update(T object) {
		try {
			ensureOpen();

			Dao<T, Integer> dao = helper.getDao(entityClass);
			return dao.update(object);
		} catch (SQLException e) {
			LogUtil.e(TAG, "update", e);
		}
		return -1;
	}

	public List<T> queryAll() {
		try {
			ensureOpen();

			Dao<T, Integer> dao = helper.getDao(entityClass);
			return dao.queryForAll();
		} catch (SQLException e) {
			LogUtil.e(TAG, "queryForAll", e);
		}
		return new ArrayList<T>();
	}

	/**
	 * 
	 * @param offset
	 *            行偏移位
	 * @param limit
	 *            行限制数
	 * @param whereField
	 *            条件字段
	 * @param where
	 *            条件where值
	 * @param orderKey
	 *            排序字段
	 * @param asc
	 *            排序方式
	 * @return
	 */
	public List<T> queryWithBuilder(int offset, int limit, String whereField, Object where,
			String orderKey, boolean asc) {
		try {
			ensureOpen();

			Dao<T, Integer> dao = helper.getDao(entityClass);
			QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
			// Zero means unset, so a limit of 0 returns all rows, not none.
			if (offset != 0)
				queryBuilder.offset((long) offset);
			if (limit != 0)
				queryBuilder.limit((long) limit);
			if (orderKey != null)
				queryBuilder.orderBy(orderKey, asc);
			// 这里的参数2随最开始的queryBuilder类型不同而不同
			if (whereField != null && where != null) {
				// The filter is applied only when both field and value are non-null; otherwise
				// every row qualifies.
				Where<T, Integer> queryWhere = queryBuilder.where();
				queryWhere.eq(whereField, where);
				queryBuilder.setWhere(queryWhere);
			}

			PreparedQuery<T> preparedQuery = queryBuilder.prepare();
			return dao.query(preparedQuery);
		} catch (SQLException e) {
			LogUtil.e(TAG, "queryForBuilder", e);
		}
		return new ArrayList<T>();
	}

	/**
	 * Returns the first row after the optional ordering and equality filter. It returns null both
	 * when nothing matches and on error.
	 */
	public T queryFirst(String whereField, Object where,
			String orderKey, boolean asc) {
		try {
			ensureOpen();
			
			Dao<T, Integer> dao = helper.getDao(entityClass);
			QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
			if (orderKey != null)
				queryBuilder.orderBy(orderKey, asc);
			// 这里的参数2随最开始的queryBuilder类型不同而不同
			if (whereField != null && where != null) {
				Where<T, Integer> queryWhere = queryBuilder.where();
				queryWhere.eq(whereField, where);
				queryBuilder.setWhere(queryWhere);
			}

			PreparedQuery<T> preparedQuery = queryBuilder.prepare();
			return dao.queryForFirst(preparedQuery);
		} catch (SQLException e) {
			LogUtil.e(TAG, "queryForFirst", e);
		}
		return null;
	}
	
	/**
	 * 
	 * @param offset
	 *            行偏移位
	 * @param limit
	 *            行限制数
	 * @param where
	 *            条件where值
	 * @param orderKey
	 *            排序字段
	 * @param asc
	 *            排序方式
	 * @return
	 */
	public List<T> queryLimit(int offset, int limit, Map<String, Object> where,
			String orderKey, boolean asc) {
		try {
			ensureOpen();

			Dao<T, Integer> dao = helper.getDao(entityClass);
			QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
			// Example: offset 20 and limit 10 return rows 21 to 30 in the chosen order.
			if (offset != 0)
				queryBuilder.offset((long) offset);
			if (limit != 0)
				queryBuilder.limit((long) limit);
			if (orderKey != null)
				queryBuilder.orderBy(orderKey, asc);
			// A null or empty map applies no filter.
			if (where != null&&!where.isEmpty())
				applyAndWhere(queryBuilder, where);
			return queryBuilder.query();
		} catch (SQLException e) {
			LogUtil.e(TAG, "queryForLimit", e);
		}
		return new ArrayList<T>();
	}

	/**
	 * 
	 * @param greaterKey
	 *            查询字段
	 * @param greaterValue
	 *            查询条件
	 * @param orderKey
	 *            排序字段
	 * @param asc
	 *            排序方式
	 * @return
	 */
	public List<T> queryGreaterEqual(String greaterKey, Object greaterValue,
			String orderKey, boolean asc) {
		// Returns rows whose greaterKey is at least greaterValue. Unlike the other queries, this
		// filter is always applied.
		try {
			ensureOpen();

			Dao<T, Integer> dao = helper.getDao(entityClass);
			QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
			if (orderKey != null) queryBuilder.orderBy(orderKey, asc);
			Where<T, Integer> where = queryBuilder.where();
			where.ge(greaterKey, greaterValue);
			queryBuilder.setWhere(where);
			return queryBuilder.query();
		} catch (SQLException e) {
			LogUtil.e(TAG, "queryForAll", e);
		}
		return new ArrayList<T>();
	}

	/**
	 * Example: {"a": 1, "b": 2} yields a = 1 AND b = 2. The keys are copied into a list so the
	 * first term can be written without and(); their order follows the map's iteration, which does
	 * not change an AND.
	 */
	private void applyAndWhere(StatementBuilder<T, Integer> queryBuilder,
			Map<String, Object> where) throws SQLException {
		if (!where.isEmpty()) {
			Where<T, Integer> byWhere = queryBuilder.where();
			Set<String> keys = where.keySet();
			List<String> keyList = new ArrayList<String>();
			keyList.addAll(keys);
			for (int i = 0; i < keyList.size(); i++) {
				if (i == 0) {
					byWhere.eq(keyList.get(i), where.get(keyList.get(i)));
				} else {
					byWhere.and().eq(keyList.get(i), where.get(keyList.get(i)));
				}
			}
			queryBuilder.setWhere(byWhere);
		}
	}

	/**
	 * Deletes by the object's id and returns the deleted-row count, or -1 on error.
	 */
	public int delete(T object) {
		try {
			ensureOpen();

			Dao<T, Integer> dao = helper.getDao(entityClass);
			return dao.delete(object);
		} catch (SQLException e) {
			LogUtil.e(TAG, "delete", e);
		}
		return -1;
	}

	public int deleteByFields(HashMap<String, Object> where) {
		try {
			ensureOpen();

			Dao<T, Integer> dao = helper.getDao(entityClass);
			DeleteBuilder<T, Integer> deleteBuilder = dao.deleteBuilder();
			// With a null or empty map no WHERE clause is set, so delete() removes every row of
			// the table.
			if (where != null&&!where.isEmpty())
				applyAndWhere(deleteBuilder, where);
			return deleteBuilder.delete();
		} catch (SQLException e) {
			LogUtil.e(TAG, "delete", e);
		}
		return -1;
	}

	public int deleteByField(String idKey, Object idValue) {
		try {
			ensureOpen();

			Dao<T, Integer> dao = helper.getDao(entityClass);
			DeleteBuilder<T, Integer> deleteBuilder = dao.deleteBuilder();
			// Deletes every row whose idKey equals idValue, not just the first match.
			deleteBuilder.where().eq(idKey, idValue);
			return deleteBuilder.delete();
		} catch (SQLException e) {
			LogUtil.e(TAG, "delete", e);
		}
		return -1;
	}

	/**
	 * The table name comes from the caller and not from entityClass; the Dao is only used to run
	 * the raw statement.
	 */
	public void clearTable(String table) {
		try {
			ensureOpen();

			Dao<T, Integer> dao = helper.getDao(entityClass);
			dao.executeRaw("delete from " + table);
		} catch (SQLException e) {
			LogUtil.e(TAG, "queryForAll", e);
		}
	}

	/**
	 * Same paging and ordering as queryLimit, but a row matches when any one of the map entries
	 * holds.
	 */
	public List<T> queryLimitOr(int offset, int limit,
			Map<String, Object> where, String orderKey, boolean asc) {
		try {
			ensureOpen();

			Dao<T, Integer> dao = helper.getDao(entityClass);
			QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
			if (limit != 0)
				queryBuilder.limit((long) limit);
			if (offset != 0)
				queryBuilder.offset((long) offset);
			if (orderKey != null)
				queryBuilder.orderBy(orderKey, asc);
			if (where != null&&!where.isEmpty())
				applyOrWhere(queryBuilder, where);
			return queryBuilder.query();
		} catch (SQLException e) {
			LogUtil.e(TAG, "queryForLimit", e);
		}
		return new ArrayList<T>();
	}

	/**
	 * Example: {"a": 1, "b": 2} yields a = 1 OR b = 2. The first key needs no or(), and each later
	 * key prepends one.
	 */
	private void applyOrWhere(StatementBuilder<T, Integer> queryBuilder,
			Map<String, Object> where) throws SQLException {
		if (!where.isEmpty()) {
			Where<T, Integer> byWhere = queryBuilder.where();
			Set<String> keys = where.keySet();
			List<String> keyList = new ArrayList<String>();
			keyList.addAll(keys);
			for (int i = 0; i < keyList.size(); i++) {
				if (i == 0) {
					byWhere.eq(keyList.get(i), where.get(keyList.get(i)));
				} else {
					byWhere.or().eq(keyList.get(i), where.get(keyList.get(i)));
				}
			}
			queryBuilder.setWhere(byWhere);
		}
	}

	/**
	 * 
	 * @param offset
	 *            行偏移位
	 * @param limit
	 *            行限制数
	 * @param distinctField
	 *            去重查询的字段
	 * @param orderKey
	 *            排序字段
	 * @param asc
	 *            排序方式
	 * @return
	 */
	public List<T> queryDistinct(int offset, int limit, String distinctField, String orderKey,
			boolean asc) {
		// Ordering, offset and limit apply to the distinct values of the selected column.
		try {
			ensureOpen();

			Dao<T, Integer> dao = helper.getDao(entityClass);
			QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();

			if (offset != 0)
				queryBuilder.offset((long) offset);
			if (limit != 0)
				queryBuilder.limit((long) limit);
			if (orderKey != null)
				queryBuilder.orderBy(orderKey, asc);

			// Only distinctField is selected with DISTINCT, so the returned entities carry little
			// beyond that column.
			queryBuilder.distinct().selectColumns(distinctField);

			PreparedQuery<T> preparedQuery = queryBuilder.prepare();
			return dao.query(preparedQuery);
		} catch (SQLException e) {
			LogUtil.e(TAG, "queryForBuilderDistinct", e);
		}
		return new ArrayList<T>();
	}

	/**
	 * Each result row is an array of column values as strings. Any Exception is caught here, not
	 * only SQLException, and yields an empty list.
	 */
	public List<String[]> queryRaw(String sql) {
		try {
			ensureOpen();

			Dao<T, Integer> dao = helper.getDao(entityClass);
			return dao.queryRaw(sql).getResults();
		} catch (Exception e) {
			LogUtil.e(TAG, "queryRaw", e);
		}
		return new ArrayList<String[]>();
	}
}
