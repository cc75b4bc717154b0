/*
 * Shows toasts and alert-style dialogs and reports button presses to a single DialogClickListener
 * with numeric codes: 1 for the positive or close button, 2 for the negative button and -1 for a
 * cancel. showConfirm, showAlertWithCancel and showAlertButtons all delegate to showAlert, which
 * needs a live Activity. Toasts go through one static slot, so each new toast cancels the previous
 * one across all instances.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pelvatra.android.R;
import com.pelvatra.android.view.GListView;

import app.listener.DialogClickListener;

public class DialogHelper {
   private Context context = null;
   private Dialog dialog = null;
   private GListView listView = null;
   private Button positiveButton = null;
   private Button negativeButton = null;

   // 토스트 제어용 멤버 변수
   protected static Toast lastToast;

   protected DialogClickListener listener = null;
   

   /**
    * Cancels any toast still held in the shared slot, then shows the new one centred on the
    * screen.
    */
   private static void showToastFor(final Context con, final String szMsg, final int nDurationTime) {
	   if (lastToast != null)
		   lastToast.cancel();
	   
	   lastToast = Toast.makeText(con, szMsg, nDurationTime);
	   lastToast.setGravity(Gravity.CENTER, 0, 0);
	   lastToast.show();
   }
   
   public static void showToastResource(final Context con, final int nMsgId) {
	   DialogHelper.showToast(con, con.getString(nMsgId));
	}
   
   public static void showToast(final Context con, final String szMsg) {
	   showToastFor(con, szMsg, Toast.LENGTH_LONG);
   }
   
   public void setListener(DialogClickListener listener) {
		this.listener = listener;
	}
   
   /**
    * 기본 '확인[1]' 버튼 형태의 팝업
    */
   public Builder showConfirm(final Context con, final String szMsg) {
	   // The dialog can be cancelled and has one button labelled "확인".
	   return showAlert(con, null, szMsg, true, "확인");
   }
   
   /**
    * 주어진 버튼(1개 또는 2개) 형태의 팝업
    * Activity 가 없거나 종료 중이면 null 을 반환한다.
    */
   public Builder showAlert(final Context con, 
		   final String szTitle, 
		   final String szMsg, 
		   final boolean bCancel, 
		   final String ...arrsButton) {
	   // con must be an Activity, because any other Context fails this cast with
	   // ClassCastException. A null con or a finishing Activity returns null and shows nothing.
	   final Activity atv = (Activity) con;
	   if (atv == null || atv.isFinishing() == true) {
		   Logger.logDebug("atv is null or Finish");
		   return null;
	   }
	   
	   Builder builder = new Builder(con);
	   builder.setCancelable(bCancel);
	   builder.setTitle(szTitle);
	   builder.setMessage(szMsg);

	   builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (listener != null)
			listener.onClick(dialog, -1);
		}
	   });
	   
	   // Exactly two labels give a positive button (code 1) and a negative button (code 2). Any
	   // other count uses only the first label, so an empty array throws, and a null array adds no
	   // buttons.
	   if (arrsButton != null) {
		   if (arrsButton.length == 2) {
			   // 확인 / 취소 버튼
			   builder.setPositiveButton(arrsButton[0], new OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(listener != null) {
							listener.onClick(dialog, 1);
						}
					}
				});
				builder.setNegativeButton(arrsButton[1], new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(listener != null) {
							listener.onClick(dialog, 2);
						}
					}
					
				});				
		   } else {
			   // 확인 or 다른 버튼 1개
			   builder.setPositiveButton(arrsButton[0], new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(listener != null) 
							listener.onClick(dialog, 1);
					}
			   });
		   }
	   }
	   
	   builder.show();
	   return builder;
   }
   
   /**
    * 취소 가능 여부를 지정하는 '확인' 버튼 형태의 팝업
    */
   public Builder showAlertWithCancel(final Context con, final String szMessage, final boolean bCancel) {
	   return showAlert(con, null, szMessage, bCancel, "확인");
   }
   
   public Builder showAlertButtons(final Context con, final String szMessage, final boolean bCancelable, final String ...arrsButton) {
	   return showAlert(con, null, szMessage, bCancelable, arrsButton);
   }
   
   /**
    * 전채화면 형태의 팝업
    */
   public Dialog showFullscreenDialog(Context atv) {
	   final Dialog dialog = new Dialog(atv, android.R.style.Theme_Translucent_NoTitleBar);
	   dialog.setContentView(R.layout.dlg_success);
	   // The back key cannot close this dialog; only ibClose dismisses it, and it then reports 1.
	   dialog.setCancelable(false);
	   
	   dialog.findViewById(R.id.ibClose).setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dialog.dismiss();
			
			if (listener != null)
				listener.onClick(dialog, 1);
		}
	 });
	   
	   dialog.show();
	return dialog;
}
}
