/*
 * Serializable cache entry that pairs a value with the time it was stored and a lifetime in
 * seconds; isValid uses both to decide expiry.
 */
package it.app3.android.libs.network.cache;

import java.io.Serializable;
import java.util.Date;

public class CachedObject implements Serializable {

	private static final long serialVersionUID = -2052348160993629259L;
	
	private long timestamp;
	private int maxAge;
	private Serializable object;
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public int getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	public Object getObject() {
		return object;
	}
	
	public void setObject(Serializable object) {
		this.object = object;
	}
	
	public CachedObject(long timestamp, int maxAge, Serializable object) {
		this.timestamp = timestamp;
		this.maxAge = maxAge;
		this.object = object;
	}
	
	public boolean isValid() {
		boolean valid = true;
		if (maxAge != 0) {
			long now = new Date().getTime();
			// Example: timestamp 1,000,000 ms and maxAge 60 expire once now passes 1,060,000. The
			// 1000L makes the product a long, so large maxAge values do not overflow int. A
			// negative maxAge is already expired.
			if (now > (timestamp + (maxAge * 1000L))) {
				valid = false;
			}			
		}
		return valid;
	}
	
	@Override
	public String toString() {
		return "CachedObject [timestamp=" + timestamp + ", maxAge=" + maxAge + ", object=" + object + "]";
	}
		
}
