package ca.zalredex.bankregister;

/**
 * Just a set of data for a transaction.
 */
public class Transaction {
    /**
     * Plain mutable fields with no validation; unset fields stay zero or null.
     */
    public Account account;
    public int date;
    public double amount;
    public String name;
    public String memo;
    public String note;
    public Category category;
    public String ofx_uniq_id;
}
