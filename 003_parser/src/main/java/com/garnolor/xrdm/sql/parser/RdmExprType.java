/*
 * Expression value types used for type checking, plus shared static groupings: the numeric types
 * as an array and as a list, and every constant as a list.
 */
package com.garnolor.xrdm.sql.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum RdmExprType {

	STRING,
	INTEGER,
	LONG_INTEGER,
	DATETIME,
	BOOLEAN,
	BIG_INTEGER,
	MNREFERENCES,
	FLOAT;

	/**
	 * Each accessor returns the same shared instance to every caller, so a change made through one
	 * is seen by all.
	 */
	private final static List<RdmExprType> numberList;
	private final static RdmExprType[] numberArray;
	private final static List<RdmExprType> allList;

	static {
		// The array and the list hold the same four numeric types, but in different orders.
		numberArray = new RdmExprType[] {INTEGER, LONG_INTEGER, BIG_INTEGER, FLOAT};
		numberList = new ArrayList<>();
		numberList.add(INTEGER);
		numberList.add(BIG_INTEGER);
		numberList.add(LONG_INTEGER);
		numberList.add(FLOAT);
		allList = new ArrayList<>();
		allList.addAll(Arrays.asList(RdmExprType.values()));
	}

	public static List<RdmExprType> numberList() {
		return numberList;
	}

	public static List<RdmExprType> allTypesList() {
		return allList;
	}

	public static RdmExprType[] numberArray() {
		return numberArray;
	}

}
