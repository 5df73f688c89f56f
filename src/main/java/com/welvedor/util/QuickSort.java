package com.welvedor.util;

import java.util.Vector;

/**
 * Sorts in place a vector of QuickSortItem by their value.
 */
public class QuickSort
{
	private Vector items;

	public QuickSort(Vector items)
	{
		this.items = items;
	}

	/**
	 * Sort ascending when TRUE, descending when FALSE
	 */
	public void perform(boolean ascending)
	{
		sort(0, items.size() - 1, ascending ? 1 : -1);
	}

	private void sort(int low, int high, int order)
	{
		if (low >= high)
			return;

		// The last item is the pivot; smaller ones are moved before it
		String pivot = value(high);
		int i = low;
		for (int j = low; j < high; j++)
		{
			if (order * value(j).compareTo(pivot) < 0)
			{
				swap(i++, j);
			}
		}
		swap(i, high);
		sort(low, i - 1, order);
		sort(i + 1, high, order);
	}

	private String value(int i)
	{
		return ((QuickSortItem) items.elementAt(i)).getQuickSortValue();
	}

	private void swap(int i, int j)
	{
		Object item = items.elementAt(i);
		items.setElementAt(items.elementAt(j), i);
		items.setElementAt(item, j);
	}
}
