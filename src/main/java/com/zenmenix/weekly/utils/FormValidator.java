/*
 * Static checks and small UI helpers for account forms. The password, nickname and verify-code
 * checks each clear the given TextView first, then write a Chinese error message into it and
 * return false at the first rule broken, so one label can serve a whole form. The remaining
 * helpers test the shape of an email address, raise the soft keyboard, show a help dialog, test
 * whether a timestamp falls on or after today's midnight, and compute a weighted text length.
 */
package com.zenmenix.weekly.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmenix.weekly.view.MailDialog;

import java.util.Calendar;
import java.util.Date;

public class FormValidator {

	public static boolean isAccepted(String account) {
		return true;
	}

	public static boolean isEmail(String string) {
		// countOccurrences gives the right count here because the tag is a single character with
		// no special regex meaning. A null address throws NullPointerException inside it.
		if (countOccurrences(string, "@") != 1) {
			return false;
		}

		// split discards trailing empty strings, so "abc@" yields one part and fails, while "@abc"
		// keeps its leading empty part and passes.
		return string.trim().split("@").length == 2;
	}

	/**
	 * 功能描述：从指定字符串中统计出包含另一个字符串的次数
	 * 
	 * @param src
	 *            ：原字符串
	 * @param tag
	 *            ：另一个字符串
	 * @return int
	 */
	private static int countOccurrences(String src, String tag) {
		// replaceAll takes tag as a regular expression, and the length difference equals the count
		// only for one-character tags.
		return src.length() - src.replaceAll(tag, "").length();
	}

	public static void showKeyboard(EditText editTxt, Boolean keyboardshow) {
		// Focus is set before showSoftInput because that call expects the currently focused view.
		// The flags argument 0 requests no special mode.
		editTxt.setFocusable(true);
		editTxt.requestFocus();
		editTxt.setFocusableInTouchMode(true);
		InputMethodManager imm = (InputMethodManager) editTxt.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editTxt, 0);
	}

	/**
	 * 功能：密码规则 ，6-16为
	 * */
	public static boolean checkPassword(String password, TextView textView) {
		textView.setText("");
		if (TextUtils.isEmpty(StringUtils.trimToEmpty(password))) {
			textView.setText("密码不能为空");
			return false;
		} else {
			int chinese = StringUtils.chineseLength(password);
			// With up to 3 Chinese characters, each one lowers the minimum by one because it
			// counts twice.
			if (chinese <= 3) {
				// Example: two Chinese characters lower the minimum to 4, so a 4-character string
				// passes and a 3-character one fails.
				if (password.length() < 6 - chinese) {
					textView.setText("密码不能少于6个字符");
					return false;
				}
			} else {
				// Beyond 3 Chinese characters, only their count is compared, so 9 or more trigger
				// the 16-character message.
				if (chinese > 8) {
					textView.setText("密码不能多于16个字符");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 功能：昵称规则 , 3-16
	 * */
	public static boolean checkNickname(String nickname, TextView textView) {
		textView.setText("");
		if (TextUtils.isEmpty(StringUtils.trimToEmpty(nickname))) {
			textView.setText("昵称不能为空");
			return false;
		} else {
			int chinese = StringUtils.chineseLength(nickname);
			if (chinese <= 1) {
				// Here only one Chinese character lowers the minimum, so with one, a 2-character
				// string passes. From two on, no minimum length applies, and only a count above 8
				// fails.
				if (nickname.length() < 3 - chinese) {
					textView.setText("昵称不能少于3个字符");
					return false;
				}
			} else {
				if (chinese > 8) {
					textView.setText("昵称不能超过16个字符");
					return false;
				}
			}
		}
		return true;
	}

	public static boolean checkVerifyCode(String code, TextView textView) {
		textView.setText("");
		if (TextUtils.isEmpty(StringUtils.trimToEmpty(code))) {
			textView.setText("验证码不能为空");
			return false;
		}

		return true;
	}

	public static void showVerifyCodeHelp(Context context) {
		MailDialog.MailDialogBuilder builder = new MailDialog.MailDialogBuilder(
				context);
		builder.setTitle("提示");
		builder.setMessage("若您无法收到验证码，请您联系客服400-000-0000");
		// The single confirm button only closes the dialog.
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		Dialog alertDialog = builder.create();
		alertDialog.show();
	}

	public static boolean isToday(long time) {
		Calendar now = Calendar.getInstance();

		// datetime becomes midnight of today, built from now before now is reused for the given
		// time.
		Calendar datetime = Calendar.getInstance();
		datetime.set(Calendar.YEAR, now.get(Calendar.YEAR));
		datetime.set(Calendar.MONTH, now.get(Calendar.MONTH));
		datetime.set(Calendar.DATE, now.get(Calendar.DATE));
		datetime.set(Calendar.HOUR_OF_DAY, 0);
		datetime.set(Calendar.MINUTE, 0);
		datetime.set(Calendar.SECOND, 0);

		now.setTime(new Date(time));

		// True for any time from today's midnight onward, future days included, and false for
		// anything earlier.
		return !now.before(datetime);
	}

	public static long byteLength(CharSequence text) {
		double size = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Characters 1–126 count as half and all others, including 0 and 127, as one. For
			// example, "ab中" gives 0.5 + 0.5 + 1 = 2, and a lone "a" gives 0.5, which Math.round
			// turns into 1.
			if (c > 0 && c < 127) {
				size += 0.5;
			} else {
				size++;
			}
		}

		return Math.round(size);
	}

}
