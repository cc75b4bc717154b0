/*
 * Shows a full-screen category picker over a JSON array in which entries with a positive sub_count
 * act as group titles and the rest as selectable leaves. show() wires the views and listeners,
 * installs the row renderer and starts with only the titles via filterParents(); search and title
 * taps later rebuild the list from the same items array. Row taps flip is_check, is_check_title
 * and is_view inside the JSON objects, so confirm hands the listener the modified items array with
 * code 1, while cancel sends -1 and no data. The dialog is not dismissed here; the listener
 * receives it and can close it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvatra.android.R;
import com.pelvatra.android.view.GListView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.listener.CategoryListener;

public class CategoryDialog {
   private Context context = null;
   private Dialog dialog = null;
   private GListView listView = null;
   private Button cancelButton = null;
   private Button confirmButton = null;
   private EditText searchInput = null;
   private Button searchButton = null;
   /**
    * Categories passed to show(); every filter reads this array and row taps write flags back into
    * its objects, so it must be set before any filter runs.
    */
   private JSONArray items = null;

   protected CategoryListener listener = null;
   
   /**
    * Flips is_view of the category whose category_id matches, starting from the value the row saw
    * when it was drawn: "N" becomes "Y" and anything else becomes "N". The list is then rebuilt
    * from all items. For example, a title drawn with is_view "N" is set to "Y", and an item with
    * no is_view becomes "N" on its first tap.
    */
   private void applyViewState(final GListView.ItemAdapter adapter, final String szCategortId, final String szViewState) {
	   final String szState = ("N".equals(szViewState)) ? "Y" : "N";
	   final boolean bView = "Y".equals(szState);
		   
		listView.clear();
		
		// 선택한 카테고리의 is_view 를 바꾸고,
		// 제목행과 is_view 가 Y 인 항목만 다시 채운다.
		for (int i = 0; i < items.length(); i++) {
			JSONObject category = JsonUtil.getJsonObjectAt(items, i);
			String id = JsonUtil.getString(category, "category_id");
			
			if (id.equals(szCategortId)) {
				JsonUtil.replaceValue(category, "is_view", szState);
			}
			
			final String szView = JsonUtil.getString(category, "is_view");
			final int subCount = JsonUtil.getIntOr(category, "sub_count", 0);
			
			// Titles are kept whatever their is_view, so every group row stays tappable; leaves
			// appear only when is_view is "Y".
			if (subCount > 0 || "Y".equals(szView))
				listView.add(category);
		}
		
		// Refreshes the rows after the clear and re-add above.
		adapter.notifyDataSetChanged();
	}
   
   /**
    * Blank text brings back the title-only view; otherwise only leaves whose name contains the
    * text are listed, matched case-sensitively by String.contains.
    */
   private void runSearch() {
	   final String szSearch = searchInput.getText().toString().trim();
	   
	   if (StringUtil.isBlank(szSearch))
		   filterParents();
	   else 
		   filterByName(szSearch);

	   // Both the search button and the keyboard search action end here.
	   KeyboardUtil.hideOrShowKeyboard(searchButton, true);
   }
   
   /**
    * 최초 전체 목록보여줄때는 모든 부모카테고리만 보여준다. 
    */
   private void filterParents() {
		listView.clear();

		final JSONArray parents = new JSONArray();
		JSONObject category = new JSONObject();
		
		for (int i = 0; i < items.length(); i++) {
			category = JsonUtil.getJsonObjectAt(items, i);
			
			// A missing sub_count counts as 0, so that entry is treated as a leaf and left out.
			final int subCount = JsonUtil.getIntOr(category, "sub_count", 0);
			if (subCount > 0)
				parents.put(category);
		}
		
		listView.addAll(parents);
	}
	
   /**
    * 이름에 검색어가 들어간 하위 카테고리만 보여준다.
    */
   private void filterByName(String szName) {
		listView.clear();
		
		final JSONArray categories = new JSONArray();
		JSONObject category = new JSONObject();
		
		for (int i = 0; i < items.length(); i++) {
			category = JsonUtil.getJsonObjectAt(items, i);
			final String subTitle = JsonUtil.getString(category, "name");
			final int subCount = JsonUtil.getIntOr(category, "sub_count", 0);
			
			// Titles are never matched even when their name contains the query; for example, the
			// query "ap" keeps a leaf "apple" but not a title "apps".
			if (subCount == 0 && subTitle.contains(szName))
				categories.put(category);
		}
		
		listView.addAll(categories);
   }
   
   public void setListener(CategoryListener listener) {
		this.listener = listener;
	}
	
	public Dialog show(final Context con, final JSONArray categories) {
	   context = con;
	   items = categories;
	   
	   dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
	   
	   dialog.setContentView(R.layout.dialog_category_2);
	   
	   final RelativeLayout container = (RelativeLayout) dialog.findViewById(R.id.container);
	   
	   listView = (GListView) dialog.findViewById(R.id.listView_category);
	   
	   cancelButton = (Button) dialog.findViewById(R.id.ibCancel);
	   
	   confirmButton = (Button) dialog.findViewById(R.id.ibOK);

	   searchInput = (EditText) dialog.findViewById(R.id.etSearch);
	   
	   searchButton = (Button) dialog.findViewById(R.id.ibSearch);
	   
	   // Cancel reports -1 with no data; the dialog stays open unless the listener dismisses it.
	   cancelButton.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
				if (listener != null) {
					listener.onAction(dialog, -1, null);
				}
			}
	   });
	   
	   confirmButton.setOnClickListener(new View.OnClickListener() {
		
		   @Override
		   public void onClick(View v) {
				if (listener != null) {
					// Passes the whole items array, including entries hidden by the current
					// filter, together with the check flags changed by taps.
					listener.onAction(dialog, 1, items);
				}
				}
	   });
	   
	   searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				runSearch();
				}
	   });
	   
	   searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME search action is consumed; other actions return false so that
				// default handling continues.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					runSearch();
					return true;
				}
				return false;
			}
		});
	   
	   listView.setItemRenderer(R.layout.list_item_category, new GListView.ItemRenderer() {
			// These fields are reassigned on every getView call and hold only the views of the row
			// being drawn.
			private RelativeLayout level0 = null;
			private TextView tvCategory = null;
			private ImageButton ibFav = null;
			
			private LinearLayout linearLayoutCheck;
			private View lineView;
			
			
			@Override
			public View getView(final GListView.ItemAdapter adapter, int position, View vg, ViewGroup vgparent) {
				final JSONObject subCategory = (JSONObject) adapter.getItem(position);
				Logger.logJson(subCategory);
				
				// 다음 항목의 sub_count (마지막 항목이면 0)
				int subSubCount = 0;
				// Looks one row ahead. On the last row, or on any other failure, the lookup
				// throws, the exception is swallowed and subSubCount stays 0.
				try {
					final JSONObject nextItem = (JSONObject) adapter.getItem(position + 1);
					subSubCount = JsonUtil.getInt(nextItem, "sub_count");
				} catch (Exception e) {
				}
				Logger.logIntDebug(subSubCount);
				
				final String szName = JsonUtil.getString(subCategory, "name");
				final int subCount = JsonUtil.getInt(subCategory, "sub_count");
				final int isCheck = JsonUtil.getIntOr(subCategory, "is_check", 0);
				final int isCheck_title = JsonUtil.getIntOr(subCategory, "is_check_title", 0);               
				final String szViewState = JsonUtil.getString(subCategory, "is_view");
				final String category_id = JsonUtil.getString(subCategory, "category_id");
				
				level0 = (RelativeLayout) vg.findViewById(R.id.level0);
				linearLayoutCheck = (LinearLayout) vg.findViewById(R.id.linearLayout_check);
				
				tvCategory = (TextView) vg.findViewById(R.id.tvCategory);
				ibFav = (ImageButton) vg.findViewById(R.id.ibFav);
				lineView = (View) vg.findViewById(R.id.line_view);
				
				final ViewGroup.LayoutParams level0Params =  level0.getLayoutParams();
				final RelativeLayout.LayoutParams fav_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				fav_layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				fav_layout.addRule(RelativeLayout.CENTER_VERTICAL);
				RelativeLayout.LayoutParams lineViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				lineViewLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				
				// For titles the literal "[+] " marker is removed from the name, so "[+] Food"
				// shows as "Food"; the "%s" format leaves the text otherwise unchanged.
				final String title = (subCount > 0) ? String.format("%s", szName.replace("[+] ", "")) : szName;
				
				tvCategory.setText(title);
				
				tvCategory.setTypeface(null, (subCount > 0) ? Typeface.BOLD : Typeface.NORMAL);
				// Titles are drawn bold in the darker grey (65,65,65) and leaves in normal weight
				// in the lighter grey (102,102,102).
				int txColor = (subCount > 0) ? 65 : 102;
				tvCategory.setTextColor(Color.rgb(txColor, txColor, txColor));
				
				
				// A leaf followed by another leaf, or a leaf on the last row, gets the short 42dp
				// layout with an inset divider. Titles, and a leaf directly before the next title,
				// get 46dp with a full-width thin line. Sizes are dp multiplied by the display
				// density; at density 2.0 the row is 84px and the inset line is round(1.5*2)=3px
				// tall.
				if (subCount <= 0 && subSubCount <= 0) {
					//levl0 설정
					level0Params.height = Math.round(42 * context.getResources().getDisplayMetrics().density);
					level0.setLayoutParams(level0Params);
					//fav_layout 설정
					fav_layout.setMargins(0, 0, Math.round(21 * context.getResources().getDisplayMetrics().density), 0);
					ibFav.setLayoutParams(fav_layout);
					//lineView 설정
					lineView.setBackgroundResource(R.drawable.bg_category_sub);
					
					//lineView 레이아웃 설정
					lineViewLayout.setMargins(Math.round(20*context.getResources().getDisplayMetrics().density), 0, Math.round(20*context.getResources().getDisplayMetrics().density), 0);
					lineViewLayout.height = Math.round(1.5f * context.getResources().getDisplayMetrics().density);
					lineView.setLayoutParams(lineViewLayout);
				}else {
					//levl0 설정
					level0Params.height = Math.round(46 * context.getResources().getDisplayMetrics().density);
					level0.setLayoutParams(level0Params);
					//fav_layout 설정
					fav_layout.setMargins(0, 0, Math.round(20 * context.getResources().getDisplayMetrics().density), 0);
					ibFav.setLayoutParams(fav_layout);
					//lineView 설정
					lineView.setBackgroundColor(Color.rgb(223, 223, 223));
					
					//lineView 레이아웃 설정
					lineViewLayout.setMargins(0, 0, 0, 0);
					// At density 2.0 the line height is 0.6*2=1.2, which rounds to 1px; at density
					// 1.0, 0.6 also rounds to 1px.
					lineViewLayout.height = Math.round(0.6f * context.getResources().getDisplayMetrics().density);
					lineView.setLayoutParams(lineViewLayout);
				}

				ibFav.setImageResource((subCount > 0) ? R.drawable.g_check : R.drawable.g_check_off);
				// Titles show their is_check_title state and leaves show their is_check state.
				ibFav.setSelected(((subCount > 0) ? (isCheck_title > 0) : (isCheck > 0)) ? true : false);
				
				ibFav.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A title tap rebuilds the list through applyViewState, then flips
						// is_check_title between 1 and 0 using the value captured when the row was
						// drawn.
						if (subCount > 0) { 
							applyViewState(adapter, category_id, szViewState);
							
							JsonUtil.replaceValue(subCategory, "is_check_title", (isCheck_title == 1) ? 0 : 1);
							
							adapter.notifyDataSetChanged();
							
						} else {
							// Any value other than 1 becomes 1, so a missing is_check, read as 0,
							// turns on with the first tap.
							int selectedValue = (isCheck == 1) ? 0 : 1;
							
							JsonUtil.replaceValue(subCategory, "is_check", selectedValue);
							adapter.notifyDataSetChanged();
						}
						}
				});
				
				// The whole check area repeats the ibFav behaviour, so tapping either one toggles
				// the same flags.
				linearLayoutCheck.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (subCount > 0) { 
							applyViewState(adapter, category_id, szViewState);
							
							JsonUtil.replaceValue(subCategory, "is_check_title", (isCheck_title == 1) ? 0 : 1);
							
							adapter.notifyDataSetChanged();
							
						} else {
							int selectedValue = (isCheck == 1) ? 0 : 1;
							
							JsonUtil.replaceValue(subCategory, "is_check", selectedValue);
							adapter.notifyDataSetChanged();
						}
						}
				});

				
				return vg;
			}
			
		});
	   
	   
	   // The list starts with titles only, and this runs only after the renderer is installed.
	   filterParents();
	   
	   dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	   dialog.show();
	   
	   // Posted 500 ms after show() on a Handler bound to the calling thread's looper.
	   new Handler().postDelayed(new Runnable() {
		   @Override
		   public void run() {
			   KeyboardUtil.hideOrShowKeyboard(searchInput, true);
		   }
	   }, 500L);
	return dialog;
}

}
