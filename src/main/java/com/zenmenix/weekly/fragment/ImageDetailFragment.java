/*
 * Shows one image in a zoomable PhotoView, with a progress bar visible while the image loads.
 * newInstance stores the URL in the arguments and onCreate reads it back. onCreateView inflates
 * the layout once and finds the two views, and onActivityCreated starts the image load. The load
 * listener shows the bar when loading starts and hides it when loading ends.
 */
package com.zenmenix.weekly.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.zenmenix.weekly.utils.ImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import uk.co.senab.photoview.PhotoView;

public class ImageDetailFragment extends Fragment {
    private String url;
    private PhotoView photoView;
    private ProgressBar loadingBar;

    private View rootView;
    private final String TAG = "ImageDetailFragment";

    /**
     * The URL goes into the arguments under the "url" key that onCreate reads, so it is restored
     * when the system recreates the fragment.
     */
    public static ImageDetailFragment newInstance(String imageUrl) {
        final ImageDetailFragment f = new ImageDetailFragment();

        final Bundle args = new Bundle();
        args.putString("url", imageUrl);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // url is null when no arguments were set.
        url = getArguments() != null ? getArguments().getString("url") : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ImageDetailFragment");
    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ImageDetailFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is reused across view recreation; on a later call it is detached from its
        // previous parent before being returned.
        if (rootView == null) {
            rootView = inflater.inflate(com.zenmenix.weekly.R.layout.image_detail_fragment, null);
            initViews();
        } else {
            ViewGroup p = (ViewGroup) rootView.getParent();
            p.removeView(rootView);
        }
        return rootView;
    }

    private void initViews() {
        photoView = (PhotoView) rootView.findViewById(com.zenmenix.weekly.R.id.image);
        loadingBar = (ProgressBar) rootView.findViewById(com.zenmenix.weekly.R.id.loading);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DisplayImageOptions options = ImageOptions.getDisplayOptions();
        // This runs on every onActivityCreated, so a reused view loads the image again. It depends
        // on initViews having already set photoView and loadingBar.
        ImageLoader.getInstance().displayImage(url, photoView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // The bar is shown only while a load is in progress.
                loadingBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Hidden on completion, on failure and on cancel.
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                loadingBar.setVisibility(View.GONE);
            }
        });
    }
}
