/*
 * A bottom-anchored dialog that hosts a DatePicker and reports the chosen date and time, or a
 * cancellation, to an OnDateChooseListener. The constructor styles the window, onCreate inflates a
 * layout found by name, and initView binds its views. addPicker creates the picker, and the picker
 * setters act on it only after that. Confirm controls go to choseCommit, which reads the picker
 * and dismisses. Cancel controls go through cancel(boolean), whose flag decides whether onCancle
 * fires.
 */
package com.dorrobex.uidatepickers.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrobex.uidatepickers.Utils.LogUtil;
import com.dorrobex.uidatepickers.Utils.ViewUtil;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialog extends Dialog {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Receives the picked values with month 1-based, because choseCommit adds 1 to Calendar.MONTH.
	 */
	public interface OnDateChooseListener{
		void onDateChoose(int year, int month, int day, int hour, int minute, int second);

		void onCancle();
	}
	private View container;
	private DatePicker datePicker;
	private Button button_cacle;
	private Button button_submit;
	private TextView textView_title;
	private LinearLayout layout_all;
	private LinearLayout layout_title;
	private TextView textView_bottom;
	private ImageView imageview_cacle;
	private ImageView imageview_submit;
	private ImageView imageview_title;
	private OnDateChooseListener dateListener;
	/**
	 * Decides whether the next cancel() notifies onCancle. cancel() sets it back to true
	 * afterwards, so a false value affects only one cancellation.
	 */
	private boolean cancleCallback = true;

	/**
	 * Window attributes are set before the dialog is shown. The decor padding is zeroed so that
	 * the MATCH_PARENT width reaches the screen edges, and a dimAmount of 0.35 lightly darkens the
	 * content behind.
	 */
	public DatePickerDialog(Context context,int theme) {
		super(context, theme);
		// This must run before any content is set, and it does, because setContentView only runs
		// later in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.gravity = Gravity.BOTTOM;
		lp.width = LayoutParams.MATCH_PARENT;
		lp.dimAmount = 0.35F;
		this.getWindow().getDecorView().setPadding(0, 0, 0, 0);
		this.getWindow().setAttributes(lp);
	}

	/**
	 * 手动提交时间
	 */
	public void commit(){
		choseCommit();
	}

	/**
	 * Does nothing, not even dismiss, while no listener is set. With a listener but no picker
	 * added, it dismisses without reporting a date.
	 */
	private void choseCommit() {
		if(dateListener != null){
			if(datePicker != null ){
				Date chooseDay = datePicker.getDay();
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(chooseDay);
				// Logs the parts joined with hyphens in the same order they are passed to
				// onDateChoose.
				LogUtil.log(TAG, calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" +
						(calendar.get(Calendar.DAY_OF_MONTH)) + "-" +
						(datePicker.getHour()) + "-" +
						(datePicker.getMinute()) + "-" +
						(datePicker.getSecond()));
				// Calendar.MONTH is 0-based, so a picker showing March yields 2 and is reported as
				// 3.
				dateListener.onDateChoose(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1,
						calendar.get(Calendar.DAY_OF_MONTH),datePicker.getHour(),datePicker.getMinute()
						,datePicker.getSecond());
			}
			// Uses dismiss rather than cancel so that a confirmation never also triggers onCancle.
			dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Hides the status bar while the dialog is showing.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Layout and view ids are resolved by resource name at runtime instead of through R
		// constants, so these names must match resources in the package.
		int id = UZResourcesIDFinder.getResLayoutID("dialog_date");
		setContentView(id);
		// An outside touch goes through cancel() with the flag still true, so the listener gets
		// onCancle.
		setCanceledOnTouchOutside(true);
		initView();
	}

	/**
	 * Each image view shares the listener of its text button, so replacing a button with an image
	 * keeps the same action. The bottom text view also confirms.
	 */
	private void initView() {
		int layout_dialog_date_layout = UZResourcesIDFinder.getResIdID("layout_dialog_date_layout");
		int btn_dialog_date_cancel = UZResourcesIDFinder.getResIdID("btn_dialog_date_cancel");
		int textview_dialog_date_title = UZResourcesIDFinder.getResIdID("textview_dialog_date_title");
		int btn_dialog_date_confirm = UZResourcesIDFinder.getResIdID("btn_dialog_date_confirm");
		int layout_dialog_title = UZResourcesIDFinder.getResIdID("layout_dialog_date_title");
		int layout_picker = UZResourcesIDFinder.getResIdID("layout_picker");
		int iv_dialog_cancel = UZResourcesIDFinder.getResIdID("iv_dialog_cancel");
		int iv_dialog_title = UZResourcesIDFinder.getResIdID("iv_dialog_title");
		int iv_dialog_confirm = UZResourcesIDFinder.getResIdID("iv_dialog_confirm");
		int tv_bottom = UZResourcesIDFinder.getResIdID("tv_bottom");

		container = findViewById(layout_dialog_date_layout);
		imageview_cacle = findViewById(iv_dialog_cancel);
		imageview_title = findViewById(iv_dialog_title);
		imageview_submit = findViewById(iv_dialog_confirm);
		imageview_cacle.setOnClickListener(cancleListener);
		imageview_submit.setOnClickListener(submitListener);
		layout_all = findViewById(layout_picker);
		button_cacle = findViewById(btn_dialog_date_cancel);
		textView_title = findViewById(textview_dialog_date_title);
		button_submit = findViewById(btn_dialog_date_confirm);
		layout_title = findViewById(layout_dialog_title);
		textView_bottom = findViewById(tv_bottom);

		button_cacle.setOnClickListener(cancleListener);
		button_submit.setOnClickListener(submitListener);
		textView_bottom.setOnClickListener(submitListener);
	}

	private View.OnClickListener cancleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passing true makes this user cancel report onCancle.
			cancel(true);
		}
	};
	private View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			choseCommit();
		}
	};

	/**
	 * 添加选择器
	 */
	public void addPicker(int height){
		// Only the first call adds a picker; later calls with another height keep the original
		// one. Call after the dialog is shown, because layout_all is set in onCreate.
		if(datePicker == null){
			// The picker is built with the dialog's context. The height argument is in dp and is
			// converted to pixels before the view is attached.
			datePicker = new DatePicker(getContext());
			//dip、dp单位转换成px
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) ViewUtil.dp2px(getContext(),height));
			layout_all.addView(datePicker, rlp);
		}
	}

	/**
	 * 设置选择器的最大可选日期
	 * @param maxDate 最大可选日期
	 */
	public void setPickerMaxDate(Date maxDate){
		// Like the other guarded setters here, this is a silent no-op before addPicker has run.
		if(datePicker != null){
			datePicker.setMaxDate(maxDate);
		}
	}

	/**
	 * 设置选择器的最小可选日期
	 * @param minDate 最小可选日期
	 */
	public void setPickerMinDate(Date minDate){
		if(datePicker != null){
			datePicker.setMinDate(minDate);
		}
	}

	/**
	 * 设置选择器的最小和最大可选日期
	 */
	public void setPickerMinAndMax(Date minDate,Date maxDate){
		if(datePicker != null){
			datePicker.setMinAndMax(minDate,maxDate);
		}
	}

	/**
	 * 设置选择器的默认显示日期
	 * @param nowDate 默认显示的日期
	 */
	public void setPickerNowDate(Date nowDate){
		if(datePicker != null){
			datePicker.setNowDate(nowDate);
		}
	}

	/**
	 * Not guarded, so addPicker must have run first. The same holds for the picker colour and text
	 * setters below.
	 */
	public void setPickerType(){
		datePicker.setTypeView();
	}

	/**
	 * 设置选择器的背景颜色
	 * @param color 背景颜色
	 */
	public void setPickerBackgroudColor(int color){
		// The same colour goes on the picker and the outer container so the area around the wheels
		// matches.
		datePicker.setbg(color);
		container.setBackgroundColor(color);
	}


	/**
	 * The title bar and both text buttons share the colour so the buttons blend into the bar.
	 */
	public void setPickerTitleBg(int color){
		layout_title.setBackgroundColor(color);
		button_cacle.setBackgroundColor(color);
		button_submit.setBackgroundColor(color);
	}

	/**
	 * 设置选择器的标题
	 * @param title 标题
	 */
	public void setPickerTitle(String title){
		// A null title keeps the current text. The cancel and submit text setters behave the same
		// way.
		if(title != null){
			textView_title.setText(title);
		}
	}

	/**
	 * 设置选择器标题的颜色
	 * @param color 标题的颜色
	 */
	public void setPickerTitleColor(int color){
		textView_title.setTextColor(color);
	}

	/**
	 * 设置选择器标题的大小
	 * @param size 标题大小
	 */
	public void setPickerTitleSize(float size){
		textView_title.setTextSize(size);
	}

	/**
	 * 设置选择器左侧按钮显示内容
	 * @param cancleText 按钮显示内容
	 */
	public void setCancleText(String cancleText){
		if(cancleText != null){
			this.button_cacle.setText(cancleText);
		}
	}

	/**
	 * 设置选择器左侧按钮文字颜色
	 * @param color
	 */
	public void setCancleTextColor(int color){
		this.button_cacle.setTextColor(color);
	}

	/**
	 * 设置选择器左侧按钮文字大小
	 * @param size 文字大小
	 */
	public void setCancleTextSize(float size){
		this.button_cacle.setTextSize(size);
	}

	/**
	 * 设置选择器右侧按钮的显示内容
	 * @param submitText 右侧按钮内容
	 */
	public void setSubmitText(String submitText){
		if(submitText != null){
			this.button_submit.setText(submitText);
		}
	}

	/**
	 * 设置右侧按钮字体颜色
	 * @param color 颜色
	 */
	public void setSubmitTextColor(int color){
		this.button_submit.setTextColor(color);
	}

	/**
	 * 设置右侧按钮字体大小
	 * @param size 大小
	 */
	public void setSubmitTextSize(float size){
		this.button_submit.setTextSize(size);
	}

	/**
	 * 设置日期的大小
	 * @param size 大小
	 */
	public void setPickerTextSize(int size){
		this.datePicker.setTextSize(size);
	}

	/**
	 * 设置日期的颜色
	 * @param color 颜色
	 */
	public void setPickerTextColor(int color){
		this.datePicker.setTextColor(color);
	}

	/**
	 * 设置选择的日期的大小
	 * @param size 大小
	 */
	public void setPickerSelectTextSize(int size){
		this.datePicker.setSelectedItemTextSize(size);
	}

	/**
	 * 设置选择的日期的颜色
	 * @param color 颜色
	 */
	public void setPickerSelectTextColor(int color){
		this.datePicker.setSelectedItemTextColor(color);
	}

	/**
	 * 设置选择日期板的边框的颜色
	 * @param color 颜色
	 */
	public void setPickerBoardColor(int color){
		this.datePicker.setCurtainBorderColor(color);
	}
	/**
	 * 设置底部按钮大小
	 * @param size 大小
	 */
	public void setBottomButtonTextSize(int size){
		this.textView_bottom.setTextSize(size);
	}

	/**
	 * 设置底部按钮字体颜色
	 * @param color 颜色
	 */
	public void setBottomButtonTextColor(@ColorInt int color){
		this.textView_bottom.setTextColor(color);
	}

	/**
	 * 设置底部按钮的背景
	 * @param color 底部按钮
	 */
	public void setBottomButtonBg(@ColorInt int color){
		this.textView_bottom.setBackgroundColor(color);
	}

	/**
	 * 设置底部按钮高度和边距
	 * @param h 高度
	 * @param l 左边距
	 * @param r 右边距
	 * @param b 底部边距
	 * @param t 顶部边距
	 */
	public void setBottomButtonLayout(int h,int l,int r,int b,int t){
		// The cast requires the bottom view's parent to be a LinearLayout. Values are applied as
		// given, without dp conversion.
		LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) this.textView_bottom.getLayoutParams();
		par.height = h;
		// setMargins takes left, top, right, bottom while the parameters run l, r, b, t. For
		// example, (120, 10, 20, 30, 40) gives height 120, left 10, top 40, right 20 and bottom
		// 30.
		par.setMargins(l, t, r, b);
		this.textView_bottom.setLayoutParams(par);
	}

	/**
	 * 设置底部按钮的内容
	 * @param content 内容
	 */
	public void setBottomButtonText(String content){
		this.textView_bottom.setText(content);
	}

	/**
	 * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE.
	 */
	public void setBottomVisibility(int visibility){
		this.textView_bottom.setVisibility(visibility);
	}

	public OnDateChooseListener getDateListener() {
		return dateListener;
	}

	public void setDateListener(OnDateChooseListener dateListener) {
		this.dateListener = dateListener;
	}

	/**
	 * 设置左侧按钮的图片
	 * @param bm
	 */
	public void setCancleImage(Bitmap bm){
		// A null bitmap leaves the text button in place. Otherwise the button becomes INVISIBLE
		// rather than GONE, so it keeps its space and the title bar does not shift.
		if(bm != null){
			imageview_cacle.setImageBitmap(bm);
			imageview_cacle.setVisibility(View.VISIBLE);
			button_cacle.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 设置右侧按钮的图片
	 * @param bm
	 */
	public void setSubmitImage(Bitmap bm) {
		if(bm != null){
			imageview_submit.setImageBitmap(bm);
			imageview_submit.setVisibility(View.VISIBLE);
			button_submit.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 设置标题的图片
	 * @param bm 标题图片
	 */
	public void setTitleImage(Bitmap bm){
		if(bm != null){
			imageview_title.setImageBitmap(bm);
			imageview_title.setVisibility(View.VISIBLE);
			textView_title.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Passing false cancels without notifying onCancle, for example when closing the dialog from
	 * code.
	 */
	public void cancel(boolean cancleCallback){
		this.cancleCallback = cancleCallback;
		cancel();
	}

	/**
	 * The back key, an outside touch and the cancel controls all end here. super.cancel()
	 * dismisses the dialog before the listener is told.
	 */
	@Override
	public void cancel() {
		super.cancel();
		if(cancleCallback && dateListener != null){
			dateListener.onCancle();
		}
		cancleCallback = true;
	}
}
