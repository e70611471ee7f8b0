/*
 * Keeps the ordered list of attachments for a posting form and, when built with UI, mirrors it as
 * preview views inside a horizontally scrolling panel, so list index i always matches child view i
 * of the preview container. add drops duplicates, then appends on the UI thread, builds the
 * preview, fixes the margins and scrolls to the newest item; remove and clear undo this and hide
 * the panel once the list is empty. Every change in size is reported to the data-change listener,
 * and every show or hide is reported to the panel-visibility listener.
 */
package com.midavel.android.posting_form;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.remote_file_viewer.FileViewer;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Predicate;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import static com.googlecode.totallylazy.Option.none;
import static com.googlecode.totallylazy.Option.some;

public class Attachments {
	public interface OnDataChangeListener {
		abstract void onDataChanged(int size);
		abstract void onRemoved(Attachment attachment);
	}
	public interface OnPanelVisibilityListener {
		abstract void onPanelVisibilityChanged(boolean visiblity);
	}

	/**
	 * The position of each entry matches the position of its preview view, which remove and
	 * updatePreviewMargins depend on.
	 */
	private final ArrayList<Attachment> attachmentList = new ArrayList<>();

	private OnDataChangeListener onDataChangeListener;
	private OnPanelVisibilityListener onPanelVisibilityListener;

	private final AppActivity activity;
	/**
	 * When false, only the list is kept up to date; the panel is still inflated but is never
	 * filled by add.
	 */
	private final boolean withUi;
	private final LayoutInflater layoutInflater;
	private ViewGroup previewContainer;
	private HorizontalScrollView previewPanel;
	/**
	 * Records the last requested state, so a hide animation that ends after a newer show leaves
	 * the panel visible.
	 */
	private boolean animate = true;
	private boolean panelVisible;

	public Attachments(AppActivity activity, ViewGroup containerForInflatingNewView, boolean withUi) {
		this.activity = activity;
		this.withUi = withUi;
		layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The panel is inflated without being attached; callers place it through getPreviewPanel.
		previewPanel = (HorizontalScrollView) layoutInflater.inflate(R.layout.post_attachment_panel, containerForInflatingNewView, false);
		previewContainer = previewPanel.findViewById(R.id.postAttachmentPreviewContainer);
	}

	public List<Attachment> getAttachmentList() {
		return Collections.unmodifiableList(attachmentList);
	}

	public void setOnDataChangeListener(OnDataChangeListener onDataChangeListener) {
		this.onDataChangeListener = onDataChangeListener;
	}

	public void add(Attachment attachment) {
		Sequence<Attachment> seq = Sequences.sequence(attachmentList);
		// Two attachments count as the same when both are local or both are remote and they share
		// a defined data URI or a defined id, e.g. two local files with the same file URI.
		Predicate<Attachment> p = a -> a.isLocalFile == attachment.isLocalFile
			&& ((a.dataUri.isDefined() && a.dataUri.equals(attachment.dataUri)) || (a.id.isDefined() && a.id.equals(attachment.id)));
		if (!seq.find(p).isEmpty()) {
			return;
		}
		// The list, the views and the listener are all touched on the UI thread, so add can be
		// called from a background thread.
		activity.runOnUiThread(() -> {
			attachmentList.add(attachment);
			if (withUi) {
				addPreview(attachment);
				updatePreviewMargins();
				previewPanel.fullScroll(View.FOCUS_RIGHT);
			}
			if (onDataChangeListener != null) {
				onDataChangeListener.onDataChanged(attachmentList.size());
			}
		});
	}

	public Option<Attachment> findAttachmentById(String id) {
		for (Attachment a : getAttachmentList()) {
			// Matches the given id against both the attachment id and the object id, and returns
			// the first attachment in list order that matches either.
			if (a.id.filter(id::equals).isDefined() || a.objectId.filter(id::equals).isDefined())
				return some(a);
		}
		return none();
	}

	/**
	 * Returns false without doing anything when the attachment has no data URI; otherwise it
	 * passes the current navigator level to the file viewer.
	 */
	public boolean openAttachment(Attachment a) {
		if (a.dataUri.isDefined()) {
			FileViewer.openFile(activity, a.filename, a.dataUri.get().toString(), a.isLocalFile, activity.getNavigatorStack().getCurrentNavigator().getLevel());
			return true;
		}
		return false;
	}

	private void addPreview(final Attachment attachment) {
		final Resources r = activity.getResources();
		// The view is appended last, just as the attachment was appended to the list, which keeps
		// both in the same order.
		final AttachmentView v = (AttachmentView) layoutInflater.inflate(R.layout.post_attachment_view, previewContainer, false);
		previewContainer.addView(v);
		final boolean useIcon = attachment.thumbnailType == Attachment.ThumbnailType.ICON;
		v.iconContainer.setVisibility(useIcon ? View.VISIBLE : View.GONE);
		v.preview.setVisibility(useIcon ? View.GONE : View.VISIBLE);
		SimpleDraweeView image = useIcon ? v.iconView : v.preview;
		if (useIcon) v.iconTextView.setText(attachment.filename);
		// Thumbnails are decoded at the panel height in both dimensions, e.g. a 64px dimension
		// gives a 64x64 resize.
		final int previewSize = (int) r.getDimension(R.dimen.postAttachmentViewHeight);
		image.setController(Fresco.newDraweeControllerBuilder()
				.setImageRequest(ImageRequestBuilder.newBuilderWithSource(attachment.thumbnailUri)
					.setResizeOptions(new ResizeOptions(previewSize, previewSize))
					.build())
				.setOldController(image.getController())
				.build()
		);
		v.removeButton.setOnClickListener(view -> remove(attachment));
		v.setOnClickListener(view -> openAttachment(attachment));
		// A long click runs the attachment's own listener if it has one and reports the click as
		// consumed only in that case.
		v.setOnLongClickListener(view -> {
			attachment.onClickListener.map(l -> {
				l.onClick(view);
				return none();
			});
			return attachment.onClickListener.isDefined();
		});
		// add puts the attachment in the list before calling this, so the panel is shown for the
		// first and every later attachment.
		if (!attachmentList.isEmpty()) {
			setPanelVisibility(true);
		}
	}

	private void startActivityForViewing(final Attachment attachment) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			MimeTypeMap map = MimeTypeMap.getSingleton();
			String ext = FilenameUtils.getExtension(attachment.filename);
			String type = map.getMimeTypeFromExtension(ext);
			i.setDataAndType(attachment.dataUri.get(), type);
			activity.startActivity(i);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void remove(Attachment attachment) {
		// indexOf also gives the child index of the matching preview view, so the view and the
		// entry are removed at the same position.
		int pos = attachmentList.indexOf(attachment);
		if (pos >= 0) {
			previewContainer.removeViewAt(pos);
			attachmentList.remove(pos);
		}
		updatePreviewMargins();
		if (attachmentList.isEmpty()) {
			setPanelVisibility(false);
		}
		// Both callbacks fire even when the attachment was not found in the list.
		if (onDataChangeListener != null) {
			onDataChangeListener.onDataChanged(attachmentList.size());
			onDataChangeListener.onRemoved(attachment);
		}
	}

	public void clear() {
		attachmentList.clear();
		if (withUi) {
			if (previewContainer != null) {
				previewContainer.removeAllViews();
			}
			setPanelVisibility(false);
		}
		if (onDataChangeListener != null) {
			onDataChangeListener.onDataChanged(0);
		}
	}

	public void togglePanelVisibility() {
		// Shows the panel only if it is hidden and there is something to show; in every other case
		// it hides it, e.g. a visible panel with two attachments is hidden.
		setPanelVisibility(previewPanel.getVisibility() == View.GONE && attachmentList.isEmpty() == false);
	}

	public void setOnPanelVisibilityListener(OnPanelVisibilityListener listener) {
		onPanelVisibilityListener = listener;
	}

	private void setPanelVisibility(final boolean visible) {
		activity.runOnUiThread(() -> {
			panelVisible = visible;
			if (animate) {
				AnimatorSet set = new AnimatorSet();
				set.setDuration(300);
				// A show makes the panel visible first and slides it up from its own height to
				// zero; a hide slides it down and sets it to GONE only when the animation ends.
				if (visible) {
					previewPanel.setVisibility(View.VISIBLE);
					set.playTogether(Glider.glide(Skill.ExpoEaseOut, 100, ObjectAnimator.ofFloat(previewPanel, "translationY", previewPanel.getHeight(), 0)));
				} else {
					set.playTogether(Glider.glide(Skill.ExpoEaseOut, 100, ObjectAnimator.ofFloat(previewPanel, "translationY", 0, previewPanel.getHeight())));
					set.addListener(new Animator.AnimatorListener() {
						@Override public void onAnimationStart(Animator animator) {

						}

						@Override public void onAnimationEnd(Animator animator) {
							// A show that started meanwhile keeps the panel.
							if (!panelVisible)
								previewPanel.setVisibility(View.GONE);
						}

						@Override public void onAnimationCancel(Animator animator) {

						}

						@Override public void onAnimationRepeat(Animator animator) {

						}
					});
				}
				set.start();
			} else {
				previewPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
			if (onPanelVisibilityListener != null) {
				onPanelVisibilityListener.onPanelVisibilityChanged(visible);
			}
		});
	}

	private void updatePreviewMargins() {
		for (int i = 0; i < attachmentList.size(); ++i) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) previewContainer.getChildAt(i).getLayoutParams();
			// The first preview gets no left margin and each later one gets 20dp converted to
			// pixels, e.g. 40px at density 2.0.
			lp.setMargins(i == 0 ? 0 : (int) (20 * activity.getResources().getDisplayMetrics().density), 0, 0, 0);
		}
	}

	public void setAnimate(boolean animate) {
		this.animate = animate;
	}

	public View getPreviewPanel() {
		return previewPanel;
	}
}
