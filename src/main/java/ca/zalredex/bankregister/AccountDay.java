/*
 * Holds one day's computed balance, adjustment flag and transactions for Account.calcBalances. The
 * transaction list is created on first add, and add removes the same instance first so it appears
 * once. Sorting happens lazily in transactionIterator and only after a change.
 */
package ca.zalredex.bankregister;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

public class AccountDay
{
	public double balance;
	public double adjustment;
	public boolean balance_adjusted;
	public boolean sorted = false;
	private Vector<Transaction> transactions;
	/**
	 * Debits run largest first, other pairs descending; amounts +30, -10, -50 iterate as +30, -50,
	 * -10.
	 */
	private static Comparator<Transaction> comparator = new Comparator<Transaction>()
	{
		public int compare(Transaction a, Transaction b)
		{ // reversed order: most millions first
			if (a.amount < 0.0 && b.amount < 0.0) // both are debits
				return Double.compare(a.amount, b.amount); // smaller on top
			else
				return Double.compare(b.amount, a.amount); // bigger on top
		}};

	public void add(Transaction t)
	{
		if (transactions == null)
			transactions = new Vector<Transaction>(5);
		// Matches by identity, so re-adding the same transaction does not duplicate it.
		remove(t);
		transactions.add(t);
		sorted = false;
	}

	/**
	 * Stays true once any transaction was added, even after all are removed.
	 */
	public boolean hasTransactions()
	{
		return transactions != null;
	}

	public Iterator<Transaction> transactionIterator()
	{
		if (!sorted)
		{
			Collections.sort(transactions, comparator);
			sorted = true;
		}
		return transactions.iterator();
	}

	public boolean remove(Transaction trans)
	{
		if (transactions != null)
		{
			Iterator<Transaction> it = transactions.iterator();
			while (it.hasNext())
			{
				if (trans == it.next())
				{
					it.remove();
					return true;
				}
			}
		}
		return false;
	}
}
