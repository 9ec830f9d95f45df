/*
 * Pairs a ResolveInfo with a mutable float weight so entries of an IntentChooserModel can be
 * sorted with the heaviest first. Ordering, equality and the hash code all use only the weight's
 * IEEE bit pattern, and resolveInfo and owner play no part in them.
 */
package com.mivoro.soundeffect;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedResolveInfo
    implements java.lang.Comparable
{

    public WeightedResolveInfo(IntentChooserModel intentchoosermodel, ResolveInfo resolveinfo)
    {
        owner = intentchoosermodel;
        resolveInfo = resolveinfo;
    }

    // Orders by descending weight.
    @Override
    public final int compareTo(Object obj)
    {
        // For non-negative weights the bit patterns rank the same way as the values. Example: this
        // at 1.0f (0x3F800000) against other at 2.0f (0x40000000) gives a positive result, so the
        // heavier other sorts first.
        return Float.floatToIntBits(((WeightedResolveInfo)obj).weight) - Float.floatToIntBits(weight);
    }

    @Override
    public final boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(getClass() != obj.getClass())
            return false;
        WeightedResolveInfo other = (WeightedResolveInfo)obj;
        // Entries with different ResolveInfo but the same weight are equal. +0.0f and -0.0f count
        // as unequal here because their bits differ.
        return Float.floatToIntBits(weight) == Float.floatToIntBits(other.weight);
    }

    @Override
    public final int hashCode()
    {
        // Matches equals by using only the weight's bits; example: weight 0.0f has bits 0, so the
        // hash is 31.
        return Float.floatToIntBits(weight) + 31;
    }

    @Override
    public final String toString()
    {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("[");
        stringbuilder.append("resolveInfo:").append(resolveInfo.toString());
        // new BigDecimal widens the float to double and prints its exact value, so 0.5f prints as
        // 0.5 while 0.1f prints as a long decimal expansion.
        stringbuilder.append("; weight:").append((new BigDecimal(weight)).toString());
        return stringbuilder.append("]").toString();
    }

    /**
     * Public and mutable, and compareTo, equals and hashCode all read it; changing it while the
     * entry sits in a sorted or hashed collection changes its place or bucket.
     */
    public float weight;
    final IntentChooserModel owner;
    public final ResolveInfo resolveInfo;
}
