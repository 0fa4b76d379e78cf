/*
 * Lets a device row be swiped to deactivate the device. During the swipe it paints a red
 * background with a delete icon behind the row, and when the swipe completes it sends a deactivate
 * request for that device. Rows cannot be dragged because onMove refuses every move. The server
 * reply reaches DeviceFragment through DeactivateResultCallback, and the fragment removes the row
 * only when the server reports success.
 */
package app.home.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.ApiRequests;

import app.scan.ScanRequestTask;

class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
	final DeviceFragment fragment;

	SwipeToDeleteCallback(DeviceFragment fragment, int dragDirs, int swipeDirs) {
		super(dragDirs, swipeDirs);
		this.fragment = fragment;
	}

	@Override
	public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
	                        boolean isCurrentlyActive) {
		if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
			View itemView = viewHolder.itemView;
			float height = (float) itemView.getBottom() - itemView.getTop();
			// The icon is a square whose side is a third of the row height; for example, a 90px
			// row gets a 30px icon inset 30px from the top, bottom and right edges.
			float width = height / 3;

			fragment.paint.setColor(fragment.getResources().getColor(R.color.colorRedDark));
			// The left edge moves with dX, which is negative for a left swipe, so the red area
			// grows from the right edge as the row slides.
			RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
			c.drawRect(background, fragment.paint);


			Bitmap icon = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.ic_action_delete);
			RectF iconDest = new RectF((float) itemView.getRight() - 2 * width, (float) itemView.getTop() + width,
			                           (float) itemView.getRight() - width, (float) itemView.getBottom() - width);
			c.drawBitmap(icon, null, iconDest, fragment.paint);
		}

		super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
		return false;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
		// The position is taken in the adapter's shown list, which may be filtered, and the
		// machine id comes from that same list.
		int position = viewHolder.getAdapterPosition();
		String deactivateDeviceUrl = "https://portal.example/portal/api/deactivateDevice";
		String deviceJson = ApiRequests.buildDeviceRequest(fragment.authToken, fragment.machineId, fragment.adapter.devices.get(position).getMachineId(), null);
		new ScanRequestTask(new DeactivateResultCallback(this, position), deactivateDeviceUrl, deviceJson).execute();
	}
}
