/*
 * Splits the indexes of navItems into pages of rows times columns, and the drag-and-drop grid
 * draws them through pageCount, itemCountInPage and view. Each cell is a vertical layout with the
 * item's icon from the files folder and its localized title. A tap looks up the item's screen id
 * and type by its navItems index, loads the screen document through the activity's jParser and
 * starts the activity named by the type. The drag callbacks edit only the pages lists, so what
 * each cell opens follows its navItems index wherever the cell moves.
 */
package com.miralio.lntrafik.adapters;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid;
import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGridAdapter;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.activities.AveActivity;
import com.miralio.lntrafik.helpers.FileDownloader;

import greendroid.widget.PageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Items of the home grid: one icon with its title per navigation item, rows x columns per page. A
 * tap opens the item's screen. Dragging reorders the items of this adapter only; the activity's
 * arrays stay as they are, so a new adapter restores the order.
 */
public class PagedGridAdapter implements PagedDragDropGridAdapter {

	/** The remove drop zone, if shown, sits at the bottom of the grid. */
	private static final int DROP_ZONE_BOTTOM = 1;

	private AveActivity activity;
	private PagedDragDropGrid gridview;
	private JSONArray navItems;
	private int numOfRows;
	private int numOfColumns;
	/**
	 * Indexed by navItems index, like screenTypeList.
	 */
	private int[] screenIdList;
	private String[] screenTypeList;
	/**
	 * Side length in pixels of every cell.
	 */
	private int itemSize;
	private int textColor;
	private PageIndicator pageIndicator;
	private Drawable itemBackground;
	private FileDownloader fileDownloader = new FileDownloader();

	/** Indexes into navItems, one list per page. */
	private List<List<Integer>> pages = new ArrayList<List<Integer>>();

	public PagedGridAdapter(AveActivity activity, PagedDragDropGrid gridview,
			JSONArray navItems, int numOfRows, int numOfColumns,
			int[] screenIdList, String[] screenTypeList, int itemSize,
			int textColor, PageIndicator pageIndicator, Drawable itemBackground) {
		this.activity = activity;
		this.gridview = gridview;
		this.navItems = navItems;
		this.numOfRows = numOfRows;
		this.numOfColumns = numOfColumns;
		this.screenIdList = screenIdList;
		this.screenTypeList = screenTypeList;
		this.itemSize = itemSize;
		this.textColor = textColor;
		this.pageIndicator = pageIndicator;
		this.itemBackground = itemBackground;

		// Rows and columns must be positive. For example, 3 x 3 gives perPage 9, and 20 items make
		// pages [0..8], [9..17] and [18, 19]. With no items there are no pages and the dot count
		// is 0.
		int perPage = numOfRows * numOfColumns;
		for (int i = 0; i < navItems.length(); i++) {
			if (i % perPage == 0) {
				pages.add(new ArrayList<Integer>());
			}
			pages.get(pages.size() - 1).add(i);
		}
		// Set once here; moving or deleting items does not add or remove pages.
		pageIndicator.setDotCount(pageCount());
		pageIndicator.setActiveDot(0);
	}

	@Override
	public int pageCount() {
		return pages.size();
	}

	@Override
	public int itemCountInPage(int page) {
		return pages.get(page).size();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View view(int page, int index) {
		// A navItems index, so the click opens this item even after drags change its page or
		// position.
		final int item = pages.get(page).get(index);
		JSONObject row = navItems.optJSONObject(item);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setLayoutParams(new ViewGroup.LayoutParams(itemSize, itemSize));
		if (itemBackground != null) {
			// Each cell gets its own drawable from the shared constant state, because one Drawable
			// instance holds a single set of bounds and a single callback.
			layout.setBackgroundDrawable(itemBackground.getConstantState().newDrawable());
		}

		ImageView icon = new ImageView(activity);
		int iconSize = activity.getIconScale(numOfColumns);
		icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		icon.setImageDrawable(getIcon(row));
		layout.addView(icon);

		TextView title = new TextView(activity);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(textColor);
		title.setText(activity.getLocalizedTitle(activity, row.optString("title")));
		layout.addView(title);

		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openScreen(item);
			}
		});
		return layout;
	}

	/**
	 * The icon of iconImage {name, imageURL} from the files folder, or the transparent drawable
	 * when it is "null". In stage mode a missing file is downloaded first.
	 */
	@SuppressWarnings("deprecation")
	private Drawable getIcon(JSONObject row) {
		JSONObject iconImage = row.optJSONObject("iconImage");
		// optString turns a JSON null into the string "null", so this test covers an explicit null
		// name.
		if (iconImage == null || iconImage.optString("name").equals("null")) {
			return activity.getResources().getDrawable(R.drawable.transparent);
		}
		// Same <name>.png path that FileDownloader.walkImages writes images to.
		String iconPath = MiraLioApplication.Miralio_Preferences_FilePath + "/"
				+ iconImage.optString("name") + ".png";
		// downloadImageFromUrl saves the file under the last segment of the URL. The icon is found
		// here when that segment is <name>.png.
		if (MiraLioApplication.MiraLio_Stage && !new File(iconPath).exists()) {
			String imageURL = iconImage.optString("imageURL");
			if (!imageURL.equals("null") && !imageURL.isEmpty()) {
				fileDownloader.downloadImageFromUrl(imageURL);
			}
		}
		// Null when the file is absent, and the icon then shows nothing.
		return fileDownloader.ImageFromPath(iconPath);
	}

	/**
	 * Opens the screen of the item, with its id and its document loaded by the loader of its type.
	 */
	private void openScreen(int item) {
		// -1 marks an item with no screen, so the tap does nothing.
		if (screenIdList[item] == -1) {
			return;
		}
		String screenType = screenTypeList[item];
		String screenId = String.valueOf(screenIdList[item]);
		boolean connected = activity.networkHelper.isConnected();
		try {
			// The type must be a simple class name in the activities package. An unknown name is
			// logged and no screen opens.
			Class<?> act = Class.forName("com.miralio.lntrafik.activities." + screenType);
			Intent newIntent = new Intent(activity, act);
			newIntent.putExtra("screenId", screenIdList[item]);
			JSONObject jObj;
			if (screenType.equals("aveYoutubeView")) {
				jObj = activity.jParser.getJSONFromLight(activity, screenId, true, connected);
			} else if (screenType.equals("aveMP3View")) {
				jObj = activity.jParser.getJSONFromLightForMp3(activity, screenId, true, connected);
			} else {
				jObj = activity.jParser.getJSONFromLocalByID(activity, screenId, true, connected);
			}
			// The "jObj" extra is added only when the loader returned a document.
			if (jObj != null) {
				newIntent.putExtra("jObj", jObj.toString());
			}
			// Before the screen starts, tabs are marked inactive and the inner step is set to 1.
			activity.app.setTabActive(activity, false);
			activity.app.setInnerStep(1);
			activity.startActivity(newIntent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int rowCount() {
		return numOfRows;
	}

	@Override
	public int columnCount() {
		return numOfColumns;
	}

	@Override
	public void printLayout() {
		for (int page = 0; page < pages.size(); page++) {
			Log.d("PagedGridAdapter", "page " + page + ": " + pages.get(page));
		}
	}

	@Override
	public void swapItems(int pageIndex, int itemIndexA, int itemIndexB) {
		List<Integer> page = pages.get(pageIndex);
		// List.set returns the old value. For example, with page [4, 7]: set(B, 4) returns 7, then
		// set(A, 7) gives [7, 4].
		page.set(itemIndexA, page.set(itemIndexB, page.get(itemIndexA)));
	}

	@Override
	public void moveItemToPreviousPage(int pageIndex, int itemIndex) {
		if (pageIndex > 0) {
			// Appended to the end of the previous page, which can then hold more than rows times
			// columns items. On the first page this does nothing.
			pages.get(pageIndex - 1).add(pages.get(pageIndex).remove(itemIndex));
		}
	}

	@Override
	public void moveItemToNextPage(int pageIndex, int itemIndex) {
		if (pageIndex + 1 < pages.size()) {
			// Inserted at the front of the next page. On the last page this does nothing.
			pages.get(pageIndex + 1).add(0, pages.get(pageIndex).remove(itemIndex));
		}
	}

	@Override
	public void deleteItem(int pageIndex, int itemIndex) {
		// Only this adapter's page list changes; navItems and the id and type arrays stay as they
		// are.
		pages.get(pageIndex).remove(itemIndex);
	}

	@Override
	public int deleteDropZoneLocation() {
		return DROP_ZONE_BOTTOM;
	}

	@Override
	public boolean showRemoveDropZone() {
		return false;
	}
}
