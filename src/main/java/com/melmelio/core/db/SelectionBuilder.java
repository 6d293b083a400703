/*
 * Accumulates SQL WHERE fragments together with their positional arguments for SQLiteDatabase
 * calls. Each where call wraps its clause in parentheses and joins it to earlier ones with AND,
 * and appends its arguments in the same order, so placeholders and arguments stay aligned.
 */
package com.melmelio.core.db;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Helper for building selection strings in a readable way
 */
public class SelectionBuilder
{

    public StringBuilder mSelection;
    public ArrayList<String> mSelectionArgs;

    public SelectionBuilder()
    {
        mSelection = new StringBuilder();
        mSelectionArgs = new ArrayList<>();
    }

    public String getSelection()
    {
        return mSelection.toString();
    }

    public String[] getSelectionArgs()
    {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    public SelectionBuilder where(String selection, String... selectionArgs)
    {
        // A null selection is skipped along with its arguments, so the selection and the arguments
        // stay aligned.
        if (selection != null) {
            if (mSelection.length() > 0) {
                mSelection.append(" AND ");
            }
            mSelection.append("(").append(selection).append(")");
            if (selectionArgs != null) {
                Collections.addAll(this.mSelectionArgs, selectionArgs);
            }
        }
        return this;
    }

    public SelectionBuilder where(long id)
    {
        return where("_id" + " = ?", String.valueOf(id));
    }

    /**
     * Builds one placeholder per id; for example {4, 9} gives "_id IN (?,?)" with the arguments
     * "4" and "9".
     */
    public SelectionBuilder where(long[] ids)
    {
        String[] selectionArgs = new String[ids.length];
        String request = "_id" + " IN (";
        for (int i = 0; i < ids.length; i++) {
            request += (i < ids.length - 1 ? "?," : "?");
            selectionArgs[i] = String.valueOf(ids[i]);
        }
        request += ")";
        return where(request, selectionArgs);
    }
}
