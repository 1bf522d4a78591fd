/*
 * Confirm-button handler for a weather request. It stores the record and sends the request through
 * the owning fragment's location manager, writing apid and sendResult on that fragment. A toast
 * then reports whether the request was queued.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.widget.Toast;

import com.belvaren.payload.WeatherMessage;
import com.belvaren.alert.db.WeatherDb;
import com.belvaren.contact.model.WeatherRecord;
import com.belvaren_marlin.R;

class WeatherRequestClickListener implements DialogInterface.OnClickListener {

	final WeatherMessage requestParams;
	final WeatherRecord weatherRequest;
	final WeatherNewRequestFragment.SendRequestTask sendRequestTask;

	WeatherRequestClickListener(final WeatherNewRequestFragment.SendRequestTask sendRequestTask,
								final WeatherRecord weatherRequest,
								final WeatherMessage requestParams) {
		this.sendRequestTask = sendRequestTask;
		this.weatherRequest = weatherRequest;
		this.requestParams = requestParams;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// The record is stored before sending, so it is kept whether or not the send succeeds.
		WeatherDb.insertWeather(sendRequestTask.owner.getActivity(), weatherRequest);

		// apid is set to the literal string "null", not a null reference, before it is passed to
		// sendWeatherRequest.
		sendRequestTask.owner.apid = "null";

		// Request id, sending strategy and apid all come from the owner, so their values at click
		// time are what gets sent.
		sendRequestTask.owner.sendResult =
				sendRequestTask.owner.locationManager.sendWeatherRequest(
						sendRequestTask.owner.requestId, requestParams,
						sendRequestTask.owner.sendingStrategy,
						sendRequestTask.owner.apid);

		// sendResult keeps the result of sendWeatherRequest. A failure gets the longer toast.
		if (sendRequestTask.owner.sendResult) {
			Toast.makeText(sendRequestTask.owner.getActivity(), R.string.weather_queue,
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(sendRequestTask.owner.getActivity(),
					R.string.weather_submitfail, Toast.LENGTH_LONG).show();
		}
	}
}
