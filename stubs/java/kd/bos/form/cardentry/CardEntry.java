// Stand-in for the host's card entry: an entry grid shown as cards.
package kd.bos.form.cardentry;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.stub.Runner;

public class CardEntry extends EntryGrid {
    /** Selects the card (no event; selectRowsChanged raises it). */
    public void selectCard(int row) {
        selectRows(row);
    }

    /** The selection and each card's own values (its sub-entries left out). */
    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder(super.describe());
        for (DynamicObject card : view.getModel().getEntryEntity(key)) {
            Map<String, Object> values = new LinkedHashMap<>(card.values());
            values.values().removeIf(v -> v instanceof DynamicObjectCollection);
            sb.append("\n    ").append(Runner.format(values));
        }
        return sb.toString();
    }
}
