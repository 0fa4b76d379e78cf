/*
 * Orders AppLockerInfo entries by label, ignoring case by lowercasing both labels in the default
 * locale; a null label throws.
 */
package com.dorrevex.secureaplus.util;

import com.dorrevex.secureaplus.model.AppLockerInfo;

import java.util.Comparator;

public class LabelComparator implements Comparator<AppLockerInfo> 
{
	public int compare(AppLockerInfo left, AppLockerInfo right) 
	{
		return left.getLabel().toLowerCase().compareTo(right.getLabel().toLowerCase());
	}
}
