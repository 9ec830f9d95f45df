/*
 * Immutable record pairing an activity's component name with a timestamp and a float weight,
 * compared and hashed by all three fields.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ActivityWeight {
	public final float weight;
	public final long time;
	public final ComponentName activity;
	
	/**
	 * Constructs from a non-flattened component name and a timestamp and weight.
	 */
	public ActivityWeight(ComponentName activity, long time, float weight) {
		this.activity = activity;
		this.time = time;
		this.weight = weight;
	}

	/**
	 * Constructs from a flattened component name and a timestamp and weight.
	 *
	 * @see ComponentName.flattenToString()
	 */
	public ActivityWeight(String activity, long time, float weight) {
		// A string that unflattenFromString cannot parse leaves activity null, which equals and
		// hashCode both accept.
		this(ComponentName.unflattenFromString(activity), time, weight);
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;
		if (o == null) return false;
		if (getClass() != o.getClass()) return false;

		final ActivityWeight other = (ActivityWeight) o;
		// Two null activities match, but a null and a non-null activity do not.
		if (this.activity == null) {
			if (other.activity != null) return false;
		} else if (!this.activity.equals(other.activity)) return false;

		// Weights are compared by bit pattern, so NaN equals NaN while 0.0f and -0.0f differ, in
		// step with hashCode.
		return this.time == other.time 
			&& Float.floatToIntBits(this.weight) == Float.floatToIntBits(other.weight);
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = prime + ((this.activity == null)? 0: this.activity.hashCode());
		// Folds the 64-bit time into 32 bits the same way Long.hashCode does.
		result = prime * result + (int)(this.time ^ (this.time >>> 32));
		result = prime * result + Float.floatToIntBits(this.weight);
		return result;
	}

	@Override
	public final String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("; activity:").append(this.activity);
		sb.append("; time:").append(this.time);
		// BigDecimal prints the float's exact binary value, so 0.1f shows as
		// 0.100000001490116119384765625.
		sb.append("; weight:").append(new BigDecimal(this.weight));
		sb.append("]");
		return sb.toString();
	}
}
