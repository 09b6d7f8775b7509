package com.neusoft.form.engine.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * 对象池
 */
public abstract class SimpleObjectPool {
	/**
	 * Records when a value entered the pool. Its age is measured against expirationTime.
	 */
	class ObjectTimestampPair {
		Object value;

		long tstamp;

		ObjectTimestampPair(Object val) {
			value = val;
			tstamp = System.currentTimeMillis();
		}

		ObjectTimestampPair(Object val, long time) {
			value = val;
			tstamp = time;
		}

		public String toString() {
			return value + ";" + tstamp;
		}
	}

	// 缓冲区里object最大数目
	private int MAX_SIZE = 50;

	/**
	 * In milliseconds: 30000 is 30 s.
	 */
	private long expirationTime = 30000; // 默认超时时间

	private Hashtable unlocked = new Hashtable();

	/**
	 * 保存key的顺序
	 */
	protected List keyList = new ArrayList();

	private Evictor evictor;

	private static Logger logger = Logger.getLogger("UniEAP_Form");

	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	public SimpleObjectPool() {
		super();
	}

	public void setMaxSize(int size) {
		MAX_SIZE = size;
	}

	/**
	 * Sets the amount of time, in milliseconds, before a cached pairing expires
	 * (is reclaimed). Note that this will also cancel/restart an existing
	 * expiration checking thread.
	 * 
	 */
	public void setExpirationTime(long time) {
		// Values under 1000 ms are ignored and the old time is kept, but the evictor is still
		// restarted.
		if (time >= 1000) {
			this.expirationTime = time;
		}
		// cancel any current expiration checker
		if (this.evictor != null) {
			this.evictor.cancel();
		}
		// begin checking for expired objects
		this.evictor = new Evictor(this);
		this.evictor.start();
	}

	/**
	 * Your subclass should create a new object using the previous key that was
	 * passed in, and throws appropriate exceptions if creation fails.
	 */
	public abstract Object create(Object key) throws Exception;

	/**
	 * Checks whether the cached object for the key may still be returned.
	 */
	public abstract boolean validate(Object key);

	/**
	 * Removes the object for the key from the pool.
	 */
	public synchronized void expire(Object key) {
		keyList.remove(key);
		unlocked.remove(key);
	}

	/**
	 * Return a pooled object, based on hashcode. If one is not available, one
	 * will be created.
	 */
	public Object getObject(Object key) throws Exception {
		Object value = null;
		long now = System.currentTimeMillis();
		if (unlocked.size() > 0) {
			ObjectTimestampPair poolObject = (ObjectTimestampPair) unlocked
					.get(key);
			if (poolObject != null) {
				if ((now - poolObject.tstamp) > expirationTime) {
					expire(key);
					value = null;
				} else {
					// A value that fails validate falls through and is replaced by a newly created
					// one.
					if (validate(key)) {
						return poolObject.value;
					}
				}
			}
		}
		value = create(key);
		putObject(key, value);
		return value;
	}

	/**
	 * Put an object back into the pool, this method is used by caller.
	 */
	public synchronized void putObject(Object key, Object value) {
		// keyList holds keys oldest first. Re-putting a key moves it to the end. With MAX_SIZE 50,
		// a 51st distinct key evicts keyList.get(0).
		if (keyList.contains(key)) {
			keyList.remove(key);
			unlocked.remove(key);
		} else if (keyList.size() >= MAX_SIZE) {
			expire(keyList.get(0));
			logger.info(bundle.getString("error.nospace"));
		}
		keyList.add(key);
		unlocked.put(key, new ObjectTimestampPair(value));
	}

	public void release() {
		while (!keyList.isEmpty()) {
			expire(keyList.get(0));
		}
		evictor.cancel();
		evictor.stop();
	}

	/**
	 * Returns the cached value whatever its age, and without calling validate.
	 */
	public Object getObjectInCache(String key) throws Exception {
		Object value = null;
		ObjectTimestampPair poolObject = (ObjectTimestampPair) unlocked.get(key);
		if (poolObject != null) {
			value = poolObject.value;
		} else {
			value = create(key);
			putObject(key,value);
		} 
		return value;
	}

	/**
	 * The thread that checks for expiration
	 */
	static class Evictor extends Thread {
		protected boolean cancelled;

		final SimpleObjectPool pool;

		Evictor(SimpleObjectPool pool) {
			this.pool = pool;
			cancelled = false;
		}

		public void cancel() {
			cancelled = true;
		}

		public void run() {
			while (!cancelled) {
				long sleeptime = 0;
				synchronized (pool) {
					sleeptime = pool.expirationTime;
				}
				try {
					// A full expirationTime passes between sweeps. With 30 s, an unused entry can
					// survive about 60 s before the sweep removes it.
					Thread.sleep(sleeptime);
				} catch (Exception e) {
				}
				try {
					synchronized (pool) {
						// get rid of all objects whose timestamp is too old
						if (!pool.unlocked.isEmpty()) {
							long now = System.currentTimeMillis();
							for (Enumeration e = pool.unlocked.keys(); e
									.hasMoreElements();) {
								Object key = e.nextElement();
								ObjectTimestampPair pair = (ObjectTimestampPair) pool.unlocked
										.get(key);
								if ((now - pair.tstamp) > pool.expirationTime) {
									pool.expire(key);
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}
}
