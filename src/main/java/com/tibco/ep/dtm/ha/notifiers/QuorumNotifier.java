package com.tibco.ep.dtm.ha.notifiers;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Base class for the quorum notifier concept
 *
 * Notes:
 *  - Necessary to look up by zone
 *      - Use a non-unique key on the zone field for querying by zone.
 */

@Managed
@KeyList(keys = @Key(name = QuorumNotifier.BY_AVAILABILITY_ZONE_KEY, fields = QuorumNotifier.AVAILABILITY_ZONE_FIELD, ordered = false, unique = false))
public abstract class QuorumNotifier {

	/**
	 * Non-unique key, so any number of notifiers may share one availability zone; getNotifier
	 * returns all of them.
	 */
	public static final String BY_AVAILABILITY_ZONE_KEY = "ByAvailabilityZone"; 
	public static final String AVAILABILITY_ZONE_FIELD = "availabilityZoneName";

	private final String availabilityZoneName;

	/**
	 * Constructor
	 * 
	 * @param availabilityZoneName
	 */
	protected QuorumNotifier(@KeyField(fieldName=AVAILABILITY_ZONE_FIELD)String availabilityZoneName) {
		this.availabilityZoneName = availabilityZoneName;
	}

	public String getAvailabilityZone() {
		return availabilityZoneName;
	}

	/**
	 * @param availabilityZoneName
	 * @param lockMode lock mode used for the query
	 * @return the quorum notifier objects for the given availability zone name
	 */
	static public Iterable<QuorumNotifier> getNotifier(String availabilityZoneName, LockMode lockMode) {
		// The query uses the non-unique zone key, so the result may hold zero, one or several
		// notifiers for the zone.
		KeyManager<QuorumNotifier> km = new KeyManager<QuorumNotifier>();
		KeyQuery<QuorumNotifier> keyQuery = km.createKeyQuery(QuorumNotifier.class, BY_AVAILABILITY_ZONE_KEY);
		KeyFieldValueList keyFields = new KeyFieldValueList();
		keyFields.add(AVAILABILITY_ZONE_FIELD, availabilityZoneName);
		keyQuery.defineQuery(keyFields);

		// The lock mode applies to each returned object. deleteNotifier passes WRITELOCK because
		// it deletes what it gets.
		return keyQuery.getResults(lockMode);
	}

	/**
	 * Create a *Quorum Notification* object for the named availability zone.
	 * Reflectively instantiate the notifier class provided by the user
	 * 
	 * @param className name of class that extends the {@link QuorumNotifier} class
	 * @param availabilityZoneName availability zone name
	 */
	static public void createNotifier(String className, String availabilityZoneName) {
		try {
			final Class<?> clazz = Class.forName(className); 
			for (Constructor<?> ctor: clazz.getDeclaredConstructors()) {
				System.out.println("*** " + ctor.toString());
			}

			// getDeclaredConstructor looks only at the named class itself, so the subclass must
			// declare its own (String) constructor. The protected one on QuorumNotifier does not
			// count.
			Constructor<?> ctor = clazz.getDeclaredConstructor(String.class);
			// Subclass constructors are expected to be protected like this one. Without this,
			// newInstance would throw IllegalAccessException.
			ctor.setAccessible(true);
			// The new instance is not kept here; it is found later by its zone through the key.
			ctor.newInstance(availabilityZoneName);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Cannot create quorum notifier " + className, e);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("Cannot create quorum notifier " + className, e);
		} catch (SecurityException e) {
			throw new IllegalArgumentException("Cannot create quorum notifier " + className, e);
		} catch (InstantiationException e) {
			throw new IllegalArgumentException("Cannot create quorum notifier " + className, e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Cannot create quorum notifier " + className, e);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Cannot create quorum notifier " + className, e);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException("Cannot create quorum notifier " + className, e);
		}	
	}

	/**
	 * Delete all the Quorum Notifier objects for the named availability zone.
	 * 
	 * @param availabilityZoneName
	 */
	static public void deleteNotifier(String availabilityZoneName) {

		for (QuorumNotifier qn : getNotifier(availabilityZoneName, LockMode.WRITELOCK)) {
			if (qn != null) {
				ManagedObject.delete(qn);
			}
		}
	}


	/**
	 * Called before deactivation; the notifier votes on it.
	 * 
	 * <p>FALSE means NO, TRUE means YES.
	 * 
	 * @param reason why quorum was lost
	 * @return true if it is OK to proceed
	 */
	public abstract boolean preDeactivate(String reason);

	/**
	 * Called after deactivation.
	 */
	public abstract void postDeactivate();

	/**
	 * Called on activation.
	 */
	public abstract void activate();

}
