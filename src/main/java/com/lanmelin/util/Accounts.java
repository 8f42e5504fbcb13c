/*
 * Lists the accounts registered with the device's AccountManager as a read-only sequence of name
 * and type pairs. The constructor takes one snapshot of the accounts, and each call to iterator()
 * returns a fresh cursor over that same array, so accounts added later are not seen.
 */
package com.lanmelin.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

/**
 * iteration through installed account on the device
 */
public class Accounts implements Iterable<Accounts.AccountInfo>  {

    /**
     * Copies the name and type out of an Account into final fields, so callers never hold the
     * Account itself.
     */
    public static class AccountInfo {
        public final String name;
        public final String type;

        public AccountInfo(@NotNull Account account) {
            name = account.name;
            type = account.type;
        }
    }

    private final Account[] accounts;

    public Accounts(Context c) {
        accounts = AccountManager.get(c).getAccounts();
    }

    @Override
    public Iterator<AccountInfo> iterator() {
        return new AccountInfoIterator();
    }

    private class AccountInfoIterator implements Iterator<AccountInfo> {

        private int counter = 0;

        @Override
        public boolean hasNext() {
            return counter < accounts.length;
        }

        @Override
        public AccountInfo next() {
            try {
                // Reading past the end raises an index error, which is turned into the
                // NoSuchElementException that the Iterator contract requires.
                return new AccountInfo(accounts[counter++]);
            } catch (IndexOutOfBoundsException e) {
                throw new NoSuchElementException(e.getMessage());
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("This method is not supported by this collection");
        }
    }

}
