/*
 * Limits the user menu to mention and private chat; the parent constructor appends the block or
 * unblock action.
 */
package org.dratatro.adapter;

/**
 * The actions offered for a user of a channel where one is no operator:
 * mention, private chat and block or unblock
 */
public class NonOperatorUserActionListAdapter extends UserActionListAdapter {
    private static final int[] ACTIONS = {1, 2};

    public NonOperatorUserActionListAdapter(boolean bloqueado) {
        super(ACTIONS, bloqueado);
    }
}
