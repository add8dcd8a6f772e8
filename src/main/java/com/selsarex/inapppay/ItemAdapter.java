/*
 * Binds a list of Element rows to list-item views, showing each element's title, price followed by
 * currency, and description. Recycled row views are reused, and a new one is inflated only when
 * none is supplied.
 */
package com.selsarex.inapppay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lornenia.enanny.R;

import java.util.ArrayList;

public class ItemAdapter extends ArrayAdapter<Element> {
	/**
	 * This is the same list passed to the superclass, so positions here match the adapter's count.
	 */
	private ArrayList<Element> elements;
	private Context context;

	public ItemAdapter(Context context, int textViewResourceId, ArrayList<Element> rows) {
		super(context, textViewResourceId, rows);
		this.elements = rows;
		this.context = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent means the layout's root parameters are not applied
			// against the list.
			v = vi.inflate(R.layout.n08_listitem, null);
		}

		Element el = elements.get(position);
		// A null element leaves the view showing whatever a recycled row held before.
		if (el != null) {
			TextView tt = (TextView) v.findViewById(R.id.n08_list_title);
			TextView bt = (TextView) v.findViewById(R.id.n08_list_price);
			TextView dt = (TextView) v.findViewById(R.id.n08_list_desc);
			if (tt != null) {
				tt.setText(el.title);
			}
			if (bt != null) {
				// Price and currency are joined with no separator, e.g. "4.99" and "USD" become
				// "4.99USD".
				bt.setText(el.price + el.currency);
			}
			if (dt != null) {
				dt.setText(el.desc);
			}
		}
		return v;

	}

}
