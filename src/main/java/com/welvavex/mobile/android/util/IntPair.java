/*
 * Holds two public, mutable ints set together by the constructor.
 */
package com.welvavex.mobile.android.util;

	public class IntPair{
		public int first;
		public int second;
	
		public IntPair(int one,int two){
			first=one;
			second=two;
		}
	}
