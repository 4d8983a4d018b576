package com.zenmenix.weekly.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示对话框：标题、内容、可选的第二行和两个按钮
 */
public class MailDialog extends AlertDialog {

	public MailDialog(Context context) {
		super(context);
	}

	public static class MailDialogBuilder {
		private Context context;
		private String title;
		private CharSequence message;
		private String content;
		private String positiveText, negativeText;
		private DialogInterface.OnClickListener positiveListener, negativeListener;

		public MailDialogBuilder(Context context) {
			this.context = context;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setMessage(CharSequence message) {
			this.message = message;
		}

		public void setMessage(int message) {
			this.message = context.getText(message);
		}

		/**
		 * 第二行内容，显示在message下面
		 */
		public void setContent(String content) {
			this.content = content;
		}

		public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
		}

		public void setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			setPositiveButton(context.getString(text), listener);
		}

		public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
		}

		public void setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			setNegativeButton(context.getString(text), listener);
		}

		/**
		 * A button that was not set is not shown.
		 */
		public MailDialog create() {
			MailDialog dialog = new MailDialog(context);
			dialog.setTitle(title);
			dialog.setMessage(content == null ? message : message + "\n" + content);
			if (positiveText != null) {
				dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
			}
			if (negativeText != null) {
				dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
			}
			return dialog;
		}
	}
}
