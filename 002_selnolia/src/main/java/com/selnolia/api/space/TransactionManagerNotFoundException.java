/*
 * Checked exception that takes an optional message; getManager returns null rather than throwing
 * it.
 */
package com.selnolia.api.space;

public class TransactionManagerNotFoundException extends Exception{
    public TransactionManagerNotFoundException() { super(); }
    public TransactionManagerNotFoundException(String msg) { super(msg); }
}
