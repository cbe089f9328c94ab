package com.telvelix.model.dao;

import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.Transaction;

import com.telvelix.model.SequenceNumber;

/**
 * Named number sequences; each number is taken in its own committed transaction, so it is never
 * given out twice.
 */
public class SequenceNumberDAO extends GenericDAO {
	private static final String LEDGER_SEQUENCE = "LEDGER_REF"; //$NON-NLS-1$
	private static SequenceNumberDAO instance;

	public static SequenceNumberDAO getInstance() {
		if (instance == null) {
			instance = new SequenceNumberDAO();
		}
		return instance;
	}

	@Override
	public Class getReferenceClass() {
		return SequenceNumber.class;
	}

	/**
	 * The next number of the type's sequence for the given key (for example a date), starting at 1.
	 */
	public synchronized int getNextSequenceNumber(String type, String key) {
		// For example, type "INV" with key "A" uses the row "INV/A", while a null key uses "INV"
		// alone.
		String id = key == null ? type : type + "/" + key; //$NON-NLS-1$
		try (Session session = createNewSession()) {
			Transaction tx = session.beginTransaction();
			// The write lock makes other processes wait for this commit. synchronized covers
			// threads in this program only.
			SequenceNumber sequenceNumber = session.get(SequenceNumber.class, id, LockMode.PESSIMISTIC_WRITE);
			if (sequenceNumber == null) {
				sequenceNumber = new SequenceNumber();
				sequenceNumber.setId(id);
			}
			sequenceNumber.setLastNumber(sequenceNumber.getLastNumber() + 1);
			session.saveOrUpdate(sequenceNumber);
			tx.commit();
			// The number is read after the commit, so only a committed number is handed out.
			return sequenceNumber.getLastNumber();
		}
	}

	/**
	 * A new ledger group id: the posting type and the next number of the one ledger sequence, for
	 * example "ORDER-12".
	 */
	public String getNextLedgerRef(String type) {
		return type + "-" + getNextSequenceNumber(LEDGER_SEQUENCE, null); //$NON-NLS-1$
	}
}
