package com.welvedor.util;

/**
 * An item sorted by QuickSort on its value.
 */
public class QuickSortItem
{
	private String value;

	public QuickSortItem(String value)
	{
		this.value = value;
	}

	public String getQuickSortValue()
	{
		return value;
	}
}
