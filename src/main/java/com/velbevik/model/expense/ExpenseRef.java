/*
 * Holds a single id, fixed at construction.
 */
package com.velbevik.model.expense;

/**
 * The category or payment mode an expense is filed under, by its id.
 */
public final class ExpenseRef {
	public final int id;

	public ExpenseRef(int id) {
		this.id = id;
	}
}
