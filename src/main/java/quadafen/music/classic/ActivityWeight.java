/*
 * Immutable value pairing an Android component with a long time and a float weight. Equality and
 * hashing cover all three fields, so instances work as set members or map keys. toString prints
 * the weight's exact binary value rather than a rounded float.
 */
package quadafen.music.classic;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ActivityWeight {

    public ActivityWeight(ComponentName componentName, long time, float weight) {
	this.activity = componentName;
	this.time = time;
	this.weight = weight;
    }

    public ActivityWeight(String _componentName, long time, float weight) {
	// ComponentName.unflattenFromString returns null for a string without a slash, so activity can
	// be null here; equals and hashCode both handle that case.
	this(ComponentName.unflattenFromString(_componentName), time, weight);
    }

    /**
     * Name of component.
     */
    public final ComponentName activity;

    public final long time;

    public final float weight;

    @Override
    public final boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	ActivityWeight other = (ActivityWeight) obj;
	if (activity == null) {
	    if (other.activity != null)
		return false;
	} else if (!activity.equals(other.activity))
	    return false;
	if (time != other.time)
	    return false;
	// Comparing raw bits makes NaN equal to NaN and 0.0f unequal to -0.0f, which keeps equals
	// consistent with the floatToIntBits term in hashCode.
	if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight))
	    return false;
	return true;
    }

    @Override
    public final int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result
		+ ((activity == null) ? 0 : activity.hashCode());
	// The long is folded by XOR of its high and low 32-bit halves, the same mixing Long.hashCode
	// uses.
	result = prime * result + (int) (time ^ (time >>> 32));
	result = prime * result + Float.floatToIntBits(weight);
	return result;
    }

    @Override
    public final String toString() {
	StringBuilder builder = new StringBuilder();
	builder.append("[");
	builder.append("; activity:").append(activity);
	builder.append("; time:").append(time);
	// BigDecimal shows the float's exact stored value, so a weight of 0.1f prints as
	// 0.100000001490116119384765625.
	builder.append("; weight:").append(new BigDecimal(weight));
	builder.append("]");
	return builder.toString();
    }
}
