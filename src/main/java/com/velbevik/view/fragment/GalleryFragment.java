/*
 * Shows one gallery image. newInstance stores the image's file name and remote path in the
 * arguments. onCreateView hands both, with the graphics folder, to ImageLoader, which fills the
 * ImageView. Arguments survive recreation, so the fragment rebuilds from them without the
 * GalleryImage object.
 */
package com.velbevik.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.handler.AppPaths;
import com.velbevik.view.component.ImageLoader;

/**
 * One picture of a voyage's gallery: the file in the graphics folder, or else its download.
 */
public class GalleryFragment extends Fragment {

    /**
     * These keys are shared by newInstance and onCreateView; changing one side without the other
     * loses the image.
     */
    private static final String ARG_FILE_NAME = "image_file_name";
    private static final String ARG_PATH = "image_path";

    /**
     * A gallery entry of a voyage: its local file name and its remote path.
     */
    public static class GalleryImage {
        public String imageFileName;
        public String imagePath;
    }

    public static GalleryFragment newInstance(GalleryImage image) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        // A null image still gets an empty bundle, so onCreateView passes two null strings to the
        // loader.
        if (image != null) {
            args.putString(ARG_FILE_NAME, image.imageFileName);
            args.putString(ARG_PATH, image.imagePath);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_fragment, container, false);
        ImageView imageView = view.findViewById(R.id.galleryIV);
        Bundle args = getArguments();
        if (args != null) {
            ImageLoader.loadUrl(args.getString(ARG_FILE_NAME), args.getString(ARG_PATH), imageView,
                    AppPaths.getInstance(inflater.getContext()).getGraphicsDir());
        }
        return view;
    }
}
