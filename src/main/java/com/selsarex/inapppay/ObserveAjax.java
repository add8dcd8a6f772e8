/*
 * Handles JSON replies from the server calls made in Main, acting on the "command" field. A
 * product_buy reply whose status_play is "ok" consumes the returned sku. A get_ticket reply turns
 * its data key into a page URL that is opened in a browser. This relies on Main's static context,
 * activity and productId being set.
 */
package com.selsarex.inapppay;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.selsarex.inapppay.util.DoObserve;
import com.lornenia.enanny.R;

import org.json.JSONException;
import org.json.JSONObject;

class ObserveAjax implements DoObserve {

	public void update(String interest) {
		Log.e("inapppay.ObserveAjax1", interest);

		JSONObject jObject;
		try {
			jObject = new JSONObject(interest);

			// A missing field throws JSONException, which skips the rest and is logged below.
			String command = jObject.getString("command");
			Log.e("inapppay.ObserveAjaxCommand", command);

			if (command.equals("product_buy")) {
				JSONObject data = jObject.getJSONObject("data");
				String status_play = data.getString("status_play");
				if (status_play.equals("error")) {

				}
				// Any status_play value other than "ok" leads to no action.
				if (status_play.equals("ok")) {

					String sku = data.getString("sku");
					Main.consumeGood(sku);
				}

			}
			// Both command checks run independently of each other.
			if (command.equals("get_ticket")) {
				String key = jObject.getString("data");
				Log.e("key", key);

				String url = new StringBuilder(Main.context.getString(R.string.protocol))
						.append(Main.context.getString(R.string.server)).append("/doladowania").append("?key=")
						.append(key).append("&").append("idProcuct=").append(Main.productId).toString();
				Log.e("go url", url);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				Main.activity.startActivity(i);

			}

		}
		catch (JSONException e1) {
			// A malformed reply is only logged, so neither consumption nor the browser launch
			// happens.
			Log.e("inapppay.ObserveAjax", e1.getMessage());
		}

	}
}
