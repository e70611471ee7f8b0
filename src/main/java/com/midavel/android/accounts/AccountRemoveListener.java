package com.midavel.android.accounts;

/**
 * Told when the user removes an account from the account list.
 */
public interface AccountRemoveListener {
    /**
     * The argument is the account the user removed.
     */
    void onAccountRemoved(UserAccount account);
}
