/*
 * Forwards each call to LitePal's static methods; save() here always returns true, unlike LitePal,
 * whose save() returns false when the save fails.
 */
package org.litepal.crud;

import org.litepal.LitePal;

// Part of the LitePal stand-in (org.litepal, not served by any registry): a model class extending
// this is stored as one row of its own SQLite table; its long "id" field is the row id.
public class LitePalSupport {

    /** Inserts the row (and sets id) when it is not stored yet, else writes every field to it. */
    public boolean save() {
        LitePal.save(this);
        return true;
    }

    /** Writes every field except id to the row with this id; returns the rows changed. */
    public int update(long id) {
        return LitePal.update(this, id);
    }

    /** Deletes this model's row; returns the rows deleted. */
    public int delete() {
        return LitePal.delete(this);
    }
}
