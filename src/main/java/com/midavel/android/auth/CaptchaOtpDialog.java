/*
 * Shows a captcha entry, a one-time password entry, or both, depending on the flags of a
 * CaptchaOtp object, and returns the user's trimmed input through OnDialogClosed. setData must be
 * called before show. show then sets DialogFragment's private flags by reflection and commits with
 * state loss allowed, falling back to the normal show if that fails. The CaptchaOtp is saved in
 * instance state, so a fragment recreated by the system can rebuild itself. Touching outside and
 * the back key do nothing, so only the two buttons close the dialog.
 */
package com.midavel.android.auth;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.midavel.android.R;

import java.lang.reflect.Field;

public class CaptchaOtpDialog extends DialogFragment {

	private static final String TAG = "CaptchaOtpDialog";

	private CaptchaOtp captchaOtp;
	private EditText captchaField;
	private EditText otpField;
	private OnDialogClosed dialogClosedListener;

	@Override
	public void show(FragmentManager manager, String tag) {
		// Without data nothing is shown and only an error is logged.
		if (captchaOtp != null) {
			try {
				Field fDismissed = DialogFragment.class.getDeclaredField("mDismissed");
				Field fShownByMe = DialogFragment.class.getDeclaredField("mShownByMe");
				fDismissed.setAccessible(true);
				fShownByMe.setAccessible(true);
				// These are the flags super.show sets; setting them directly allows
				// commitAllowingStateLoss, so showing after the activity has saved its state does
				// not throw.
				fDismissed.setBoolean(this, false);
				fShownByMe.setBoolean(this, true);
				FragmentTransaction ft = manager.beginTransaction();
				ft.add(this, tag);
				ft.commitAllowingStateLoss();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				super.show(manager, tag);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				super.show(manager, tag);
			}
		} else {
			Log.e(TAG, "show: ", new Throwable("Отсутствует объект CaptchaOtp"));
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(TAG, captchaOtp);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (captchaOtp == null && savedInstanceState != null) {
			// Recreated by the system (rotation, process restore): the data comes from the saved state.
			captchaOtp = (CaptchaOtp) savedInstanceState.getSerializable(TAG);
		}
		View content = LayoutInflater.from(getActivity()).inflate(R.layout.captcha_otp_dialog, null);

		LinearLayout captchaForm = content.findViewById(R.id.captchaForm);
		ImageView image = content.findViewById(R.id.captchaImage);
		captchaField = content.findViewById(R.id.captchaKey);
		otpField = content.findViewById(R.id.otpKey);
		Button btnSubmit = content.findViewById(R.id.btnSubmit);
		Button btnCancel = content.findViewById(R.id.btnCancel);

		captchaForm.setVisibility(captchaOtp.captcha ? View.VISIBLE : View.GONE);
		otpField.setVisibility(captchaOtp.otp ? View.VISIBLE : View.GONE);

		btnSubmit.setOnClickListener(this::processClickListener);
		btnCancel.setOnClickListener(this::processClickListener);

		if (captchaOtp.captcha) {
			Bitmap captchaImage = captchaOtp.getCaptchaBitmap();
			if (captchaImage != null) {
				// Если капча уже загружена, тогда присваиваем картинку imageView
				image.setImageBitmap(captchaImage);
			} else {
				// When the captcha image is not loaded yet, it is requested and placed into the
				// ImageView once it arrives.
				captchaOtp.requestCaptchaImage(image::setImageBitmap);
			}
		}

		Dialog result = new Dialog(getActivity(), R.style.CaptchaOtpDialog);
		result.setContentView(content);
		result.setCanceledOnTouchOutside(false);
		setCancelable(false);
		return result;
	}

	public void setDialogClosedListener(OnDialogClosed dialogClosedListener) {
		this.dialogClosedListener = dialogClosedListener;
	}

	public void setData(@NonNull CaptchaOtp captchaOtp) {
		this.captchaOtp = captchaOtp;
	}

	/**
	 * Both buttons share this handler, and the listener tells them apart by the view passed in.
	 * Both fields are copied into captchaOtp even on cancel or when hidden, where they stay empty
	 * unless typed into. The dialog is dismissed even when no listener is set.
	 */
	private void processClickListener(@NonNull View view) {
		if (dialogClosedListener != null) {
			captchaOtp.setCaptchaUserValue(captchaField.getText().toString().trim());
			captchaOtp.setOtpUserValue(otpField.getText().toString().trim());
			dialogClosedListener.onClosed(view, captchaOtp);
		}
		dismiss();
	}

	public interface OnDialogClosed {
		void onClosed(View buttonView, CaptchaOtp captchaOtp);
	}
}
