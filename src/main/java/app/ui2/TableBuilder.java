/*
 * Builds a TableLayout row by row from inflated layout resources, with the column count fixed at
 * construction. addRow enforces that count and addSpanRow spans it. The table is not attached to
 * any parent; callers take it from getTable and add it themselves.
 */
package app.ui2;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.res.ColorRes;
import app.res.DimenRes;
import app.res.LayoutRes;

public class TableBuilder {
    private TableLayout table;
    private LayoutInflater inflater;
    private Context context;
    private final int columnCount;

    public TableBuilder(Context context, int columnCount, ViewGroup viewGroup){
        this.columnCount = columnCount;
        this.context = context;
        inflater = LayoutInflater.from(context);

        // Because attachToRoot is false, viewGroup only supplies layout parameters here. The
        // generated id gives the table an id of its own.
        table = (TableLayout) inflater.inflate(LayoutRes.matching_table, viewGroup,false);
        table.setId(ViewCompat.generateViewId());
    }

    public void addSpanRow(String title) {
        TableRow row = (TableRow) inflater.inflate(LayoutRes.matching_table_row, table,false);
        //Inflate the cell
        TextView cell = (TextView) inflater.inflate(LayoutRes.matching_table_cell, row,false);
        cell.setText(title);
        cell.setTextColor(context.getResources().getColor(ColorRes.white));
        row.addView(cell);

        // Let the cell span all columns
        TableRow.LayoutParams params = (TableRow.LayoutParams) cell.getLayoutParams();
        // The cast works because the cell was inflated against row, so it carries
        // TableRow.LayoutParams. A span equal to columnCount makes one cell cover the full width.
        params.span = columnCount;
        cell.setLayoutParams(params);

        //Resize the font
        cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(DimenRes.dialog_table_title));

        // The title row is appended after any rows already added, so rows appear in call order.
        // Its text size is set in pixels because getDimension already returns pixels.
        table.addView(row);
    }

    public void addRow(String... labels) {
        // The number of labels must equal columnCount. For example, a three-column table given
        // addRow("a", "b") throws with "Columns: 2, expected: 3".
        if(labels.length != columnCount) {
            throw new IllegalArgumentException(String.format("Invalid number of columns. Columns: %d, expected: %d", labels.length, columnCount));
        }

        TableRow row = (TableRow) inflater.inflate(LayoutRes.matching_table_row, table,false);

        //Inflate the cell
        TextView cell;
        // Cells are added left to right in argument order.
        for(int i = 0; i < labels.length; ++i) {
            cell = (TextView) inflater.inflate(LayoutRes.matching_table_cell, row,false);
            cell.setText(labels[i]);
            row.addView(cell);
        }

        table.addView(row);
    }

    public TableLayout getTable() {
        return table;
    }
}
