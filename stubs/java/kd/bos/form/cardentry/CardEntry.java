// Stand-in for the host's card entry: an entry grid shown as cards.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    /** Selects the card (no event; selectRowsChanged raises it). */
    public void selectCard(int row) {
        selectRows(row);
    }
}
