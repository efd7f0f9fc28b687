/*
 * Puts the count choices into HouseTypeAdapter's label array, so the parent adapter shows them
 * unchanged.
 */
package cn.com.torvefen.wanjiake.map.adapter;

import android.content.Context;

/**
 * Bed and bath counts, in the cells of HouseTypeAdapter. MapActivity maps positions to the codes
 * 0,1,6,2,7,3,8,4,9,5,10.
 */
public class NumberAdapter extends HouseTypeAdapter {
	/**
	 * This is the same array object as types; a label's position is what callers turn into a
	 * filter code.
	 */
	public String[] numbers;
	public NumberAdapter(Context context) {
		super(context);
		// "不限" is code 0; "n" is code n and "n+" is code n+5.
		this.numbers = new String[]{"不限","1","1+","2","2+","3","3+","4","4+","5","5+"};
		// HouseTypeAdapter shows its labels from types.
		this.types = numbers;
	}
}
