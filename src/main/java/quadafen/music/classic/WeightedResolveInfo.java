/*
 * Pairs a ResolveInfo with a float weight, and orders, compares and hashes instances by that
 * weight alone.
 */
package quadafen.music.classic;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedResolveInfo implements Comparable<Object> {
    /**
     * Not set by the constructor, so it stays 0.0 until assigned.
     */
    public float weight;
    public final ResolveInfo resolveInfo;
    final IntentActivityHistory owner;

    public WeightedResolveInfo(IntentActivityHistory owner, ResolveInfo resolveInfo) {
        super();
        this.owner = owner;
        this.resolveInfo = resolveInfo;
    }

    public final int compareTo(Object other) {
        // Subtracts this weight's bit pattern from the other's, so heavier entries sort first. For
        // non-negative floats the bit patterns grow with the value: this 2.0 against other 1.0
        // gives a negative result.
        return Float.floatToIntBits(((WeightedResolveInfo)other).weight) - Float.floatToIntBits(this.weight);
    }

    public final boolean equals(Object other) {
        boolean result = true;
        if(this == other) {
        }
        else if(other == null) {
            result = false;
        }
        else if(this.getClass() != other.getClass()) {
            result = false;
        }
        else if(Float.floatToIntBits(this.weight) != Float.floatToIntBits(((WeightedResolveInfo)other).weight)) {
            result = false;
        }

        return result;
    }

    public final int hashCode() {
        // Built from the same bits that equals compares, so equal instances hash alike.
        return 31 + Float.floatToIntBits(this.weight);
    }

    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("resolveInfo:").append(this.resolveInfo.toString());
        // BigDecimal(double) prints the exact binary value, so a weight of 0.1f shows as
        // 0.100000001490116119384765625.
        builder.append("; weight:").append(new BigDecimal(((double)this.weight)));
        builder.append("]");
        return builder.toString();
    }
}
