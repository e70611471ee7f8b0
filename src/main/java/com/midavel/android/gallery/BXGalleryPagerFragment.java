/*
 * onCreateView reads the Photo array from its arguments and finds the starting index by matching
 * each url against DEFAULT_PHOTO. It then builds the screen in code: a black FrameLayout holding a
 * ViewPager, a bottom caption and a top-end close button. The pager adapter creates one image view
 * per page when the pager asks for it and removes it when the pager drops it. A page listener
 * rewrites the caption on each swipe; because the listener only reports page changes, the starting
 * caption is written directly once at the end. Nothing is kept in fields, so all state lives in
 * the views and the closures.
 */
package com.midavel.android.gallery;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.navigation.BXFragment;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Full-screen photo viewer: swipes through PHOTOS_BUNDLE starting at DEFAULT_PHOTO (a url), shows
 * "n / count" with the photo's description, and closes its page with the ✕ button.
 */
public class BXGalleryPagerFragment extends BXFragment {
    /** The openPhotos arguments from JS. */
    public static class Parameters {
        /**
         * Photos in display order.
         */
        public Photo[] photos;
        /**
         * The url of the photo to open first; it is compared against each Photo's url.
         */
        public String default_photo;
    }

    /**
     * A Photo travels inside the argument Bundle as a Parcelable; preview is carried along but not
     * used by this viewer.
     */
    public static class Photo implements Parcelable {
        public String url;
        public String description;
        public String preview;

        public Photo() {}

        public Photo(String url, String description, String preview) {
            this.url = url;
            this.description = description;
            this.preview = preview;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order url, description, preview must match the read order in CREATOR, or
            // the fields swap on the other side.
            dest.writeString(url);
            dest.writeString(description);
            dest.writeString(preview);
        }

        public static final Creator<Photo> CREATOR = new Creator<Photo>() {
            @Override
            public Photo createFromParcel(Parcel in) {
                // Java evaluates the arguments left to right, so the three reads come in the order
                // they were written.
                return new Photo(in.readString(), in.readString(), in.readString());
            }

            @Override
            public Photo[] newArray(int size) {
                return new Photo[size];
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Missing arguments act as an empty bundle, which gives zero photos, an empty pager and no
        // caption.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Parcelable[] parcelables = args.getParcelableArray("PHOTOS_BUNDLE");
        final Photo[] photos = new Photo[parcelables == null ? 0 : parcelables.length];
        int current = 0;
        for (int i = 0; i < photos.length; i++) {
            // Every element must be a Photo, or the cast throws.
            photos[i] = (Photo) parcelables[i];
            // The last url equal to DEFAULT_PHOTO wins; with matches at 1 and 3, current is 3.
            // With no match, or no DEFAULT_PHOTO, the viewer starts at 0.
            if (photos[i].url != null && photos[i].url.equals(args.getString("DEFAULT_PHOTO")))
                current = i;
        }

        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.BLACK);
        ViewPager pager = new ViewPager(inflater.getContext());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return photos.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // The page key returned by instantiateItem is the view itself, so the identity
                // test is enough.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup pagerView, int position) {
                // A new view for each page the pager asks for; destroyItem removes it when the
                // pager lets the page go.
                SimpleDraweeView image = new SimpleDraweeView(pagerView.getContext());
                // FIT_CENTER keeps the whole photo visible, letterboxed on the black background.
                image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                image.setImageURI(Uri.parse(photos[position].url));
                pagerView.addView(image);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup pagerView, int position, @NonNull Object object) {
                pagerView.removeView((View) object);
            }
        });
        root.addView(pager);

        final TextView caption = new TextView(inflater.getContext());
        caption.setTextColor(Color.WHITE);
        // setPadding takes pixels, so the caption's padding looks smaller on denser screens.
        caption.setPadding(24, 24, 24, 24);
        // Added after the pager, so the caption sits over the photos, full width along the bottom.
        root.addView(caption, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                String description = photos[position].description;
                // For example, page index 1 of 4 with description "Lake" shows "2 / 4" and "Lake"
                // on the next line; an empty or missing description leaves just "2 / 4".
                caption.setText((position + 1) + " / " + photos.length
                        + (description == null || description.isEmpty() ? "" : "\n" + description));
            }
        });

        TextView close = new TextView(inflater.getContext());
        close.setText("\u2715");
        // This size is in sp, the TextView default unit.
        close.setTextSize(24);
        close.setTextColor(Color.WHITE);
        close.setPadding(32, 32, 32, 32);
        // Closes by removing the top page of the navigator named by ARGS_NAVIGATOR_LEVEL; the
        // activity must be an AppActivity.
        close.setOnClickListener(v -> ((AppActivity) getActivity())
                .getNavigator(args.getString("ARGS_NAVIGATOR_LEVEL")).removeTopPage());
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        // Skipped when there are no photos, since photos[current] needs at least one element.
        if (photos.length > 0) {
            pager.setCurrentItem(current);
            caption.setText((current + 1) + " / " + photos.length
                    + (photos[current].description == null || photos[current].description.isEmpty() ? "" : "\n" + photos[current].description));
        }
        return root;
    }
}
