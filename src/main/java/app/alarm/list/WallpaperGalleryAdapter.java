/*
 * Supplies Gallery thumbnails for images under the app's "wallpapers/" assets folder, one per name
 * in wallpaperPaths. Each getView call builds a new 200x200 center-cropped ImageView and decodes
 * the asset into a Drawable without reusing the recycled view.
 */
package app.alarm.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class WallpaperGalleryAdapter extends BaseAdapter {
    public Context context;
    public ArrayList<String> wallpaperPaths;

    public WallpaperGalleryAdapter(Context context, ArrayList<String> arrayList) {
        this.context = context;
        this.wallpaperPaths = arrayList;
    }

    @Override
    public int getCount() {
        return this.wallpaperPaths.size();
    }

    @Override
    public Object getItem(int i) {
        // getItem returns the position itself, so callers needing the file name must index
        // wallpaperPaths.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return (long) i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ImageView imageView = new ImageView(this.context);
        // Gallery.LayoutParams takes pixels, so each thumbnail is 200 by 200 pixels on any screen
        // density.
        imageView.setLayoutParams(new Gallery.LayoutParams(200, 200));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // try-with-resources closes the asset stream. On IOException the trace is printed and the
        // ImageView is returned without an image.
        try (InputStream stream = this.context.getAssets().open("wallpapers/" + this.wallpaperPaths.get(i))) {
            imageView.setImageDrawable(Drawable.createFromStream(stream, (String) null));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageView;
    }
}
