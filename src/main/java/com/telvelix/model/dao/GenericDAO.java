package com.telvelix.model.dao;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Persistence;

import org.apache.commons.beanutils.PropertyUtils;
import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * The root DAO. All DAOs share one session factory, built on first use from the database URL setting
 * (system property {@value #DATABASE_URL}; an H2 file under the user's home when absent).
 */
public class GenericDAO {
	/**
	 * Read only when the session factory is first built. Setting it later has no effect on a
	 * running process.
	 */
	public static final String DATABASE_URL = "telvelix.database.url"; //$NON-NLS-1$
	public static final String PROP_ID = "id"; //$NON-NLS-1$
	/**
	 * findAll compares this name against the mapped property names, so it must match the entity
	 * field exactly.
	 */
	public static final String PROP_DELETED = "deleted"; //$NON-NLS-1$
	public static final String PROP_LAST_UPDATE_TIME = "lastUpdateTime"; //$NON-NLS-1$

	/**
	 * Static on GenericDAO, so every subclass shares this one factory and every session comes from
	 * it.
	 */
	private static SessionFactory sessionFactory;
	/**
	 * Separate from the subclass singletons. Its reference class is Object.
	 */
	private static GenericDAO instance;

	public static GenericDAO getInstance() {
		if (instance == null) {
			instance = new GenericDAO();
		}
		return instance;
	}

	/**
	 * Synchronized so that concurrent first calls build the factory only once. Example default URL
	 * with user.home /home/u: jdbc:h2:/home/u/.telvelix/posdb.
	 */
	public static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			Map<String, String> properties = new HashMap<>();
			properties.put("hibernate.connection.url", //$NON-NLS-1$
					System.getProperty(DATABASE_URL, "jdbc:h2:" + System.getProperty("user.home") + "/.telvelix/posdb")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Built from the "pos" persistence unit. Only the connection URL is overridden here.
			sessionFactory = Persistence.createEntityManagerFactory("pos", properties).unwrap(SessionFactory.class); //$NON-NLS-1$
		}
		return sessionFactory;
	}

	/**
	 * Subclasses override this to name their entity. get and findAll query whatever class it
	 * returns.
	 */
	public Class getReferenceClass() {
		return Object.class;
	}

	public Session createNewSession() {
		return getSessionFactory().openSession();
	}

	public void closeSession(Session session) {
		// Accepts null or an already closed session, so it can run unconditionally in finally
		// blocks.
		if (session != null && session.isOpen()) {
			session.close();
		}
	}

	/**
	 * Opens a separate session and transaction for this one object. If save throws, the session
	 * closes without commit and the exception propagates.
	 */
	public Serializable save(Object obj) {
		try (Session session = createNewSession()) {
			Transaction tx = session.beginTransaction();
			// Goes through the overridable two-argument form, so subclass hooks such as
			// timestamping also apply here.
			Serializable id = save(obj, session);
			tx.commit();
			return id;
		}
	}

	public void update(Object obj) {
		try (Session session = createNewSession()) {
			Transaction tx = session.beginTransaction();
			update(obj, session);
			tx.commit();
		}
	}

	public void saveOrUpdate(Object obj) {
		try (Session session = createNewSession()) {
			Transaction tx = session.beginTransaction();
			saveOrUpdate(obj, session);
			tx.commit();
		}
	}

	public void delete(Object obj) {
		try (Session session = createNewSession()) {
			Transaction tx = session.beginTransaction();
			delete(obj, session);
			tx.commit();
		}
	}

	/**
	 * Works in the caller's session and does not commit. Commit or rollback belongs to whoever
	 * owns the session.
	 */
	protected Serializable save(Object obj, Session s) {
		return s.save(obj);
	}

	protected void update(Object obj, Session s) {
		s.update(obj);
	}

	protected void saveOrUpdate(Object obj, Session s) {
		s.saveOrUpdate(obj);
	}

	protected void delete(Object obj, Session s) {
		s.delete(obj);
	}

	public <T> T get(Serializable id) {
		try (Session session = createNewSession()) {
			// Returns null when no row has this id. The object is detached when the session closes
			// on return.
			return (T) session.get(getReferenceClass(), id);
		}
	}

	/**
	 * Every row of the mapped class, less those marked deleted where the class has that flag.
	 */
	public <T> List<T> findAll() {
		try (Session session = createNewSession()) {
			Criteria criteria = session.createCriteria(getReferenceClass());
			// Classes without a deleted property are returned unfiltered.
			if (Arrays.asList(getSessionFactory().getClassMetadata(getReferenceClass()).getPropertyNames()).contains(PROP_DELETED)) {
				addDeletedFilter(criteria);
			}
			return criteria.list();
		}
	}

	/**
	 * Reads the (detached) object's row again into it: the object is first attached to a new
	 * session, which refreshes only what it holds.
	 */
	public void refresh(Object obj) {
		try (Session session = createNewSession()) {
			// LockOptions.NONE only re-attaches the object. It takes no database lock before the
			// refresh.
			session.buildLockRequest(LockOptions.NONE).lock(obj);
			session.refresh(obj);
		}
	}

	/**
	 * Stamps the entity's last update time, where it has one, unless its updateLastUpdateTime flag
	 * is false; where its updateSyncTime flag is true, it also stamps the last sync time.
	 */
	public void updateTime(Object obj) {
		if (obj == null) {
			return;
		}
		// One instant is used for both stamps, so they are equal when both are set.
		Date now = new Date();
		if (PropertyUtils.isWriteable(obj, PROP_LAST_UPDATE_TIME) && !Boolean.FALSE.equals(flag(obj, "updateLastUpdateTime"))) { //$NON-NLS-1$
			setProperty(obj, PROP_LAST_UPDATE_TIME, now);
		}
		// lastSyncTime is not checked for writability. If the flag is true but there is no setter,
		// this throws IllegalStateException.
		if (Boolean.TRUE.equals(flag(obj, "updateSyncTime"))) { //$NON-NLS-1$
			setProperty(obj, "lastSyncTime", now); //$NON-NLS-1$
		}
	}

	/**
	 * Returns null when the property is absent. A null flag counts as neither true nor false
	 * above.
	 */
	private Object flag(Object obj, String name) {
		try {
			return PropertyUtils.isReadable(obj, name) ? PropertyUtils.getProperty(obj, name) : null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void setProperty(Object obj, String name, Object value) {
		try {
			PropertyUtils.setProperty(obj, name, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Leaves out rows marked deleted.
	 */
	public void addDeletedFilter(Criteria criteria) {
		// A null deleted column counts as not deleted.
		criteria.add(Restrictions.or(Restrictions.isNull(PROP_DELETED), Restrictions.eq(PROP_DELETED, Boolean.FALSE)));
	}

	/**
	 * Changes the given criteria while counting and resets its projection afterwards so it can be
	 * listed again. A null count becomes 0.
	 */
	public int rowCount(Criteria criteria) {
		criteria.setProjection(Projections.rowCount());
		Number count = (Number) criteria.uniqueResult();
		criteria.setProjection(null);
		return count == null ? 0 : count.intValue();
	}
}
