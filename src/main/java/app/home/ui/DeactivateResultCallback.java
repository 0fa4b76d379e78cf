/*
 * Carries the swiped row's position through an asynchronous deactivate request and hands the
 * server reply, with that position, to the owning fragment.
 */
package app.home.ui;

import app.scan.ServerReplyCallback;

class DeactivateResultCallback implements ServerReplyCallback {
	final SwipeToDeleteCallback owner;
	final int position;

	DeactivateResultCallback(SwipeToDeleteCallback owner, int position) {
		this.owner = owner;
		this.position = position;
	}

	@Override
	public void onScanResult(String result) {
		owner.fragment.handleDeactivateResponse(result, position);
	}
}
