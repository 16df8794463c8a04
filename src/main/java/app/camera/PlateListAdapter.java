/*
 * Draws each PlateRecord in a two-line system list row: the plate in yellow 14sp on top,
 * optionally with how long ago it was first seen, and its first and last sightings in white 12sp
 * below.
 */
package app.camera;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
*  Adapter renders the plate list onto the UI.
*/
public final class PlateListAdapter extends ArrayAdapter<PlateRecord> {

    public final boolean showFirstSeen;

    public PlateListAdapter(final Context context, final List<PlateRecord> itemList, final boolean showFirstSeen) {
        // The base adapter fills text1 from each item's toString, which getView then overwrites.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, itemList);
        this.showFirstSeen = showFirstSeen;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        // A recycled row may come back through super, so colours and sizes are set again on every
        // call.
        View view = super.getView(position, convertView, parent);

        final PlateRecord record = this.getItem(position);
        final TextView topTextView = (TextView) view.findViewById(android.R.id.text1);
        topTextView.setTextColor(Color.YELLOW);
        topTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        final TextView subTextView = (TextView) view.findViewById(android.R.id.text2);
        subTextView.setTextColor(Color.WHITE);
        subTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        final String plateText = record.plate;
        final String allTimes = record.describeObservations();

        // With showFirstSeen, a plate first seen 3 days and 2 hours ago reads "ABC123 [first seen
        // 3 days, 2h ago]".
        topTextView.setText(!showFirstSeen ? plateText :
                plateText + " [first seen " + PlateRecord.formatDuration(record.timeSinceFirstSeen()) + " ago]");

        subTextView.setText(allTimes);

        return view;
    }
}
